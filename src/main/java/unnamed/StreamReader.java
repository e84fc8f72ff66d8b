package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the server's reply fields: ints are 4 bytes big-endian, strings are readUTF, images are an
 * int length followed by the image bytes.
 */
public final class StreamReader
{
    public final int readInt(InputStream in) throws IOException
    {
        byte[] b = new byte[4];
        new DataInputStream(in).readFully(b);
        return TextUtils.readInt(b);
    }

    public final String readString(InputStream in) throws IOException
    {
        return new DataInputStream(in).readUTF();
    }

    public final Image readImage(InputStream in) throws IOException
    {
        byte[] data = new byte[readInt(in)];
        new DataInputStream(in).readFully(data);
        return Image.createImage(data, 0, data.length);
    }
}
