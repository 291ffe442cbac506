package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class RecordWriter {
	public RecordStore store;
	public ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	public DataOutputStream output = new DataOutputStream(this.buffer);
	public boolean saved;

	/**
	 * Creates the store if it is absent. Everything written collects in memory until save.
	 */
	public RecordWriter(String storeName) throws Exception {
		this.store = RecordStore.openRecordStore(storeName, true);
	}

	/**
	 * Writes to record 1, adding it only when the store is empty. After the first save, later
	 * calls only close the output stream.
	 */
	public final void save() throws Exception {
		if (!this.saved) {
			byte[] data = this.buffer.toByteArray();
			if (this.store.getNumRecords() > 0) {
				this.store.setRecord(1, data, 0, data.length);
			} else {
				this.store.addRecord(data, 0, data.length);
			}
			this.saved = true;
			this.store.closeRecordStore();
		}
		// The store is closed by the first save, even when nothing was written.
		this.output.close();
	}

	public final void writeBoolean(boolean value) throws IOException {
		this.output.writeBoolean(value);
	}

	public final void writeByte(int value) throws IOException {
		this.output.writeByte(value);
	}
}
