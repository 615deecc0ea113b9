import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The settings, the current menu screen and the records of the record store. Settings are kept
 * in the record "Settings": 3 sound (0 on), 12 full screen (0 on), 13 the level, 14 the players.
 */
public class Storage {
    static int selectedIndex;
    static boolean showBackground;
    /**
     * 16 ints, read at the first getValue. Value 14 defaults to 1 and every other value to 0. A
     * record shorter than 16 ints leaves the rest at their defaults.
     */
    private static int[] values;
    private static int screen = -1;
    private static String outputName;
    private static ByteArrayOutputStream output;

    static int getValue(int index) {
        if (values == null) {
            values = new int[16];
            values[14] = 1;
            try {
                DataInputStream in = openInput("Settings");
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
            } catch (Exception e) {
                // no settings saved yet: the defaults stay
            }
        }
        return values[index];
    }

    static void setValue(int index, int value) {
        // Loads the stored values first, so the array exists and the others aren't reset.
        getValue(index);
        values[index] = value;
        try {
            // Every change rewrites all 16 values.
            DataOutputStream out = openOutput("Settings");
            for (int i = 0; i < values.length; i++) {
                out.writeInt(values[i]);
            }
        } catch (Exception e) {
            // the setting holds for this run only
        }
        close();
    }

    static DataInputStream openInput(String name) throws Exception {
        // Throws when the store doesn't exist; callers take that as nothing saved. The data is
        // always record 1.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        // An empty record gives an empty stream, so the first readInt throws.
        return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
    }

    static DataOutputStream openOutput(String name) {
        // Only one output at a time: a second openOutput before close drops what the first held.
        outputName = name;
        output = new ByteArrayOutputStream();
        return new DataOutputStream(output);
    }

    /** Writes what was written since openOutput as the one record of its store; nothing written removes it. */
    static void close() {
        if (output == null) {
            return;
        }
        byte[] data = output.toByteArray();
        output = null;
        try {
            if (data.length == 0) {
                RecordStore.deleteRecordStore(outputName);
                return;
            }
            RecordStore store = RecordStore.openRecordStore(outputName, true);
            // A new store's first record gets id 1, the id openInput reads.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // the record is not kept
        }
    }

    static void setScreen(int id) {
        screen = id;
        // Any change of screen hides the background.
        showBackground = false;
    }

    static int currentScreen() {
        return screen;
    }
}
