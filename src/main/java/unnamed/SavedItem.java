/*
 * SavedItem holds one stored record made of four strings, a version, a type, an optional extra
 * string and a byte payload. It is serialized to data streams in a fixed order: name, label, key,
 * owner, version, type, extra (only when type is 2), then the payload prefixed by its int length.
 * readFields and readFieldsLegacy read this same layout back.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SavedItem {

	private String name = null;

	public int type = 0;

	public String label = null;

	public String key = null;

	public String owner = null;

	private int version = 1;

	public byte[] data = null;

	public int useCount = 0;

	public String extra = "";

	/**
	 * Fields are assigned as they are read, so a failure partway leaves the earlier fields
	 * updated. A negative length throws NegativeArraySizeException, and a stream that ends early
	 * makes readFully throw EOFException.
	 */
	public final void readFields(DataInputStream dataInputStream)
			throws Exception {
		name = dataInputStream.readUTF();
		label = dataInputStream.readUTF();
		key = dataInputStream.readUTF();
		owner = dataInputStream.readUTF();
		version = dataInputStream.readInt();
		type = dataInputStream.readInt();
		if (type == 2)
			extra = dataInputStream.readUTF();
		byte[] b = null;
		dataInputStream.readFully(b = new byte[dataInputStream.readInt()], 0, b.length);
		data = b;
	}

	public final void writeFields(DataOutputStream dataOutputStream)
			throws IOException {
		// Write errors, including a null field or null data, are printed and rethrown, so the
		// caller does not store the partial record.
		try {
			dataOutputStream.writeUTF(name);
			dataOutputStream.writeUTF(label);
			dataOutputStream.writeUTF(key);
			dataOutputStream.writeUTF(owner);
			dataOutputStream.writeInt(version);
			dataOutputStream.writeInt(type);
			if (type == 2)
				dataOutputStream.writeUTF(extra);
			// The length prefix is what lets the readers size the payload array before readFully
			// fills it.
			dataOutputStream.writeInt(data.length);
			dataOutputStream.write(data);
		} catch (Exception ex) {
			Exception error = ex;
			(ex).printStackTrace();
			throw new IOException(error.toString());
		}
	}

	/**
	 * Reads exactly the layout of readFields but declares only IOException.
	 */
	public final void readFieldsLegacy(DataInputStream dataInputStream)
			throws IOException {
		name = dataInputStream.readUTF();
		label = dataInputStream.readUTF();
		key = dataInputStream.readUTF();
		owner = dataInputStream.readUTF();
		version = dataInputStream.readInt();
		type = dataInputStream.readInt();
		if (type == 2)
			extra = dataInputStream.readUTF();
		byte[] b = null;
		dataInputStream.readFully(b = new byte[dataInputStream.readInt()], 0, b.length);
		data = b;
	}
}
