/*
 * Wraps a MIDP RecordStore that is opened by name and created if absent. Each call swallows RMS
 * exceptions and falls back to 0, null or no effect. encodeString and decodeString turn a string
 * into writeUTF bytes and back, so text can be kept as a record.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public class SaveStorage {

	protected RecordStore store;
	protected String storeName;

	public SaveStorage(String name) {
		try {
			storeName = name;
			// If opening fails, store stays null.
			store = RecordStore.openRecordStore(storeName, true);
		} catch(RecordStoreFullException e) {
		} catch(RecordStoreException e) {
		}
	}

	public int getRecordCount() {
		int count = 0;
		try {
			count = store.getNumRecords();
		} catch(RecordStoreException e) {
		}
		return count;
	}

	/**
	 * index is an RMS record ID, not a position; the result is null on failure.
	 */
	public byte[] readRecord(int index) {
		byte data[] = null;
		try {
			data = store.getRecord(index);
		} catch(RecordStoreFullException e) {
		}
		catch(RecordStoreException e) {
		}
		return data;
	}

	public void writeRecord(int index, byte data[], int offset, int length) {
		try {
			store.setRecord(index, data, offset, length);
		} catch(RecordStoreFullException e) {
		} catch(RecordStoreException e) {
		}
	}

	/**
	 * Returns the new record ID, or 0 on failure; RMS record IDs start at 1, so 0 never names a
	 * real record.
	 */
	public int addRecord(byte data[], int offset, int length) {
		int index = 0;
		try {
			index = store.addRecord(data, offset, length);
		} catch(RecordStoreFullException e) {
		} catch(RecordStoreException e) {
		}
		return index;
	}

	public int getRecordSize(int index) {
		int size = 0;
		try {
			size = store.getRecordSize(index);
		} catch(RecordStoreException e) {
		}
		return size;
	}

	public static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch(RecordStoreException e) {
		}
	}

	public void close() {
		try {
			store.closeRecordStore();
		} catch(RecordStoreException e) {
		}
	}

	/**
	 * writeUTF puts a two-byte length before the modified UTF-8 bytes, so decodeString needs the
	 * whole buffer as written. The result is null if encoding fails.
	 */
	public byte[] encodeString(String value) {
		byte buffer[] = null;
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(byteOut);
			out.writeUTF(value);
			buffer = byteOut.toByteArray();
			byteOut.close();
			out.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return buffer;
	}

	public String decodeString(byte buffer[]) {
		ByteArrayInputStream byteIn = new ByteArrayInputStream(buffer);
		DataInputStream in = new DataInputStream(byteIn);
		String value = null;
		try {
			value = in.readUTF();
			byteIn.close();
			in.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return value;
	}
}
