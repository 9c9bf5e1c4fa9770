/*
 * Wraps one named record store. open must run before any other call, because every method uses the
 * store field, which stays null until open succeeds. Each failure is caught and printed, so reads
 * return 0 or null instead of throwing.
 */
package src;

import javax.microedition.rms.RecordStore;

public final class RmsStore {
    private RecordStore store;
    private String storeName;

    public RmsStore(String name) {
        this.storeName = name;
    }

    /**
     * The result is 0 both when the store is unopened or the call fails and when the store is
     * empty, and callers cannot tell these cases apart.
     */
    public final int getRecordCount() {
        int count = 0;
        try {
            count = this.store.getNumRecords();
        } catch (Exception e) {
            System.out.println("totalNumRMS ERROR");
            e.printStackTrace();
        }
        return count;
    }

    public final void addRecord(byte[] data) {
        try {
            this.store.addRecord(data, 0, data.length);
        } catch (Exception e) {
            System.out.println("addRMS ERROR");
            e.printStackTrace();
        }
    }

    /**
     * Overwrites an existing record by id; record store ids start at 1.
     */
    public final void setRecord(int recordId, byte[] data) {
        try {
            this.store.setRecord(recordId, data, 0, data.length);
        } catch (Exception e) {
            System.out.println("setRMS ERROR");
            e.printStackTrace();
        }
    }

    public final byte[] getRecord(int recordId) {
        byte[] data = null;
        try {
            data = this.store.getRecord(recordId);
        } catch (Exception e) {
            System.out.println("readRMS ERROR");
            e.printStackTrace();
        }
        return data;
    }

    public final void open() {
        try {
            // The true flag creates the store if it does not exist yet.
            this.store = RecordStore.openRecordStore(this.storeName, true);
        } catch (Exception e) {
            System.out.println("addRMS ERROR");
            e.printStackTrace();
        }
    }

    public final void close() {
        try {
            this.store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("addRMS ERROR");
            e.printStackTrace();
        }
    }
}
