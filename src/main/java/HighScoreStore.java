/** Keeps the best score of each table in the record store. */
public class HighScoreStore {
    /** Keeps values[0] as the best of the table when it beats the stored one. */
    static void submit(int table, int[] values) {
        // -1 lets any score of 0 or more beat a table with no stored best.
        int best = -1;
        try {
            best = Storage.openInput("High" + table).readInt();
        } catch (Exception e) {
            // no best yet
        }
        if (values[0] > best) {
            try {
                Storage.openOutput("High" + table).writeInt(values[0]);
            } catch (Exception e) {
                // the best is not kept
            }
            // Writes the single int as the store's one record.
            Storage.close();
        }
    }
}
