import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** Keeps the best score of each table in the record store. */
public class HighScoreStore {
    /** Keeps values[0] as the best of the table when it beats the stored one. */
    static void submit(int table, int[] values) {
        try {
            RecordStore store = RecordStore.openRecordStore("High" + table, true);
            int best = -1;
            if (store.getNumRecords() > 0) {
                best = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
            }
            if (values[0] > best) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new DataOutputStream(bytes).writeInt(values[0]);
                byte[] data = bytes.toByteArray();
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // a high score that can't be kept is dropped
        }
    }
}
