/*
 * Saves and loads SavedItem values in one RMS record store, in records tagged by their first byte,
 * 'F' or 'B', followed by the item's field encoding. Saving overwrites the first record whose
 * first byte matches the tag, or adds a new record when none matches. Loading decodes the first
 * match. Every access opens the store, works through a filtered enumeration and then closes both,
 * and failures are swallowed so callers never see an exception.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class RecordStorage {

	/**
	 * Created on the first getInstance call.
	 */
	private static RecordStorage instance = null;

		private RecordStorage() {}

		public static RecordStorage getInstance() {

			if (instance == null) {
				instance = new RecordStorage();
			}
			return instance;
		}

		private static RecordStore openStore() throws RecordStoreException {

			// The second argument true creates the store when it does not yet exist.
			return RecordStore.openRecordStore("Tricastmedia", true);
		}

		private static RecordEnumeration enumerate(RecordStore store, RecordFilter filter) throws RecordStoreException {

			// With no comparator and no live tracking, the enumeration is a snapshot of the
			// matching records in unspecified order.
			return store.enumerateRecords(filter, null, false);
		}

		/**
		 * Upsert: with no matching record the data is added as a new record; otherwise the first
		 * enumerated match is overwritten in place. Errors are ignored.
		 */
		private void saveRecord(byte[] data, RecordFilter filter) {

			RecordStore store = null;
			RecordEnumeration enumeration = null;
			try {

				store = openStore();

				enumeration = enumerate(store, filter);

				if (enumeration.numRecords() == 0) {
					store.addRecord(data, 0, data.length);
				}
				else {
					store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				}
			} catch (Exception ex) {} finally {
				closeRecords(enumeration, store);
			}
		}

		/**
		 * Returns the bytes of the first matching record, or null when none matches or the store
		 * cannot be read.
		 */
		private byte[] readRecord(RecordFilter filter) {

			RecordStore store = null;
			RecordEnumeration enumeration = null;
			try {

				store = openStore();
				enumeration = enumerate(store, filter);

				if (enumeration.hasNextElement()) {
					return enumeration.nextRecord();
				}

				return null;
			} catch (Exception ex) {
				return null;
			} finally {
				closeRecords(enumeration, store);
			}
		}

		public final void saveTypeF(final SavedItem item) {

			try {

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(os);

				// The tag byte is written first; the filters here and in loadTypeF read only this
				// byte to pick the record.
				dos.writeByte('F');

				item.writeFields(dos);
				dos.flush();

				saveRecord(os.toByteArray(), new RecordFilter() {

					// Matches a record whose first byte is 'F'; for an empty record readByte
					// throws, and the record counts as no match.
					public final boolean matches(byte[] candidate) throws IllegalArgumentException {

						ByteArrayInputStream is = new ByteArrayInputStream(candidate);
						DataInputStream dis = new DataInputStream(is);

						try {

							return (dis.readByte() == 'F');
						} catch (Exception ex) {
							return false;
						} finally {
							closeStreamOf(RecordStorage.this, dis);
							closeStreamOf(RecordStorage.this, is);
						}
					}
				});

				dos.close();
				os.close();
			} catch (Exception ex) {}
		}

		/**
		 * Same as saveTypeF but with tag 'B', so the two items are kept in separate records.
		 */
		public final void saveTypeB(final SavedItem item) {

			try {

				ByteArrayOutputStream os = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(os);

				dos.writeByte('B');

				item.writeFields(dos);
				dos.flush();

				saveRecord(os.toByteArray(), new RecordFilter() {

					public final boolean matches(byte[] candidate) throws IllegalArgumentException {

						ByteArrayInputStream is = new ByteArrayInputStream(candidate);
						DataInputStream dis = new DataInputStream(is);

						try {

							return (dis.readByte() == 'B');
						} catch (Exception ex) {
							return false;
						} finally {
							closeStreamOf(RecordStorage.this, dis);
							closeStreamOf(RecordStorage.this, is);
						}
					}
				});

				dos.close();
				os.close();
			} catch (Exception ex) {}
		}

		public final SavedItem loadTypeF() {

			SavedItem item = null;

			try {

				byte[] data = readRecord(new RecordFilter() {

					public final boolean matches(byte[] candidate) throws IllegalArgumentException {

						ByteArrayInputStream is = new ByteArrayInputStream(candidate);
						DataInputStream dis = new DataInputStream(is);

						try {

							return (dis.readByte() == 'F');
						} catch (Exception ex) {
							return false;
						} finally {
							closeStreamOf(RecordStorage.this, dis);
							closeStreamOf(RecordStorage.this, is);
						}
					}
				});

				// When readRecord returned null, this stream cannot be built and the catch leaves
				// item null.
				ByteArrayInputStream is = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(is);

				// Skips the tag byte, which the filter has already checked.
				dis.readByte();

				// If decoding fails after this point, the partly filled item is still returned.
				item = new SavedItem();
				item.readFieldsLegacy(dis);

				dis.close();
				is.close();
			} catch (Exception ex) {}

			return item;
		}

		public final SavedItem loadTypeB() {

			SavedItem item = null;

			try {

				byte[] data = readRecord(new RecordFilter() {

					public final boolean matches(byte[] candidate) throws IllegalArgumentException {

						ByteArrayInputStream is = new ByteArrayInputStream(candidate);
						DataInputStream dis = new DataInputStream(is);

						try {

							return (dis.readByte() == 'B');
						} catch (Exception ex) {
							return false;
						} finally {
							closeStreamOf(RecordStorage.this, dis);
							closeStreamOf(RecordStorage.this, is);
						}
					}
				});

				ByteArrayInputStream is = new ByteArrayInputStream(data);
				DataInputStream dis = new DataInputStream(is);

				dis.readByte();

				item = new SavedItem();
				item.readFieldsLegacy(dis);

				dis.close();
				is.close();
			} catch (Exception ex) {}

			return item;
		}

		/**
		 * Destroys the enumeration before closing the store; either may be null when opening
		 * failed.
		 */
		private static void closeRecords(RecordEnumeration enumeration, RecordStore store) {

			try {

				if (enumeration != null) {
					enumeration.destroy();
				}
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception ex) {}
		}

		/**
		 * Close failures are printed, not thrown.
		 */
		private static void closeQuietly(InputStream stream) {

			try {

				if (stream != null) {
					stream.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * The receiver argument is not used; only the stream is closed.
		 */
		public static void closeStreamOf(RecordStorage receiver, InputStream stream) {

			closeQuietly(stream);
		}
}
