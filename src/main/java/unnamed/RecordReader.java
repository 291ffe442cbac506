/*
 * Opens an existing record store without creating it and exposes record 1 as a DataInputStream for
 * reading saved values. If fetching the record fails, the store is closed before the exception is
 * rethrown, so it is not left open. close must be called when reading is finished, to close both
 * the store and the stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class RecordReader {
	public RecordStore store;
	public ByteArrayInputStream buffer;
	public DataInputStream input;

	public RecordReader(String storeName) throws Exception {
		this.store = RecordStore.openRecordStore(storeName, false);
		byte[] recordData;
		try {
			recordData = this.store.getRecord(1);
		} catch (Exception e) {
			this.store.closeRecordStore();
			throw e;
		}
		this.buffer = new ByteArrayInputStream(recordData);
		this.input = new DataInputStream(this.buffer);
	}

	public final void close() throws Exception {
		this.store.closeRecordStore();
		this.input.close();
	}

	public final boolean readBoolean() throws IOException {
		return this.input.readBoolean();
	}

	public final byte readByte() throws IOException {
		return this.input.readByte();
	}
}
