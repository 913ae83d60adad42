/*
 * Wraps one RMS record store: open it by name, creating it if absent, then add and read records by
 * ID and close it. Every call catches its own exceptions and logs them or returns 0 or null
 * instead of throwing.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore {

    private String storeName;
    private RecordStore store;

    public static final void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
            System.out.println(storeName + " - " + e.getMessage());
        }
    }

    /**
     * Must run before the other instance methods; if it fails, store stays null and they all end
     * in their catch blocks.
     */
    public final void open(String storeName) {
        this.storeName = storeName;
        try {
            this.store = RecordStore.openRecordStore(this.storeName, true);
        } catch (Exception e) {
            System.out.println("open " + this.storeName + " error:" + e.getMessage());

        }
    }

    public final void close() {
        try {
            this.store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("close " + this.storeName + " error:" + e.getMessage());

        }
    }

    public final int recordCount() {
        int count = 0;
        try {
            count = this.store.getNumRecords();
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Writes the string with writeUTF, a two-byte length then modified UTF-8, so read it back with
     * readString; readRecord would return the length bytes too. Returns 0 on failure, which RMS
     * never uses as a record ID.
     */
    public final int addString(String value) {
        int id = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            dos.writeUTF(value);
            byte[] dt = bos.toByteArray();
            id = this.store.addRecord(dt, 0, dt.length);
        } catch (Exception e) {
            System.out.println("Engine Error:addRecord");
        }
        return id;
    }

    public final int addRecord(byte[] data) {
        int id = 0;
        try {
            id = this.store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("Engine Error:addRecord");
        }
        return id;
    }

    /**
     * Returns null when the ID is absent or the record doesn't start with a writeUTF length.
     */
    public final String readString(int position) {
        String value = null;
        DataInputStream dis = null;
        try {
            byte[] dt = this.store.getRecord(position);
            ByteArrayInputStream bis = new ByteArrayInputStream(dt);
            dis = new DataInputStream(bis);
            value = dis.readUTF();
        } catch (Exception e) {
        }
        return value;
    }

    public final byte[] readRecord(int position) {
        try {
            return this.store.getRecord(position);
        } catch (Exception e) {
            return null;
        }
    }
}
