/*
 * Keeps the history of watched videos in its own record store, one UTF-8 record per video.
 * addIfNew appends unless a record already starts with the id, getAll returns every record as
 * text, and clear deletes the whole store, which the next addIfNew recreates.
 */
import javax.microedition.rms.RecordStore;

public class WatchedStore {
    private static final String STORE = "watched_videos";

    // Records are stored as "id|title|thumbUrl".
    public void addIfNew(String id, String title, String thumbUrl) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE, true);
            for (int i = 1; i <= rs.getNumRecords(); i++) {
                byte[] d = rs.getRecord(i);
                // Matching on the id plus '|' keeps "abc" from matching a record for "abcd".
                if (d != null && new String(d, "UTF-8").startsWith(id + "|")) {
                    rs.closeRecordStore();
                    return;
                }
            }
            // UTF-8, as in SubscriptionManager, so that any title is stored whole.
            byte[] item = (id + "|" + title + "|" + thumbUrl).getBytes("UTF-8");
            rs.addRecord(item, 0, item.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception ex) {}
        }
    }

    public String[] getAll() {
        try {
            // Opened without creating, so before the first add or after clear the missing store
            // lands in the catch and an empty array is returned.
            RecordStore rs = RecordStore.openRecordStore(STORE, false);
            int count = rs.getNumRecords();
            String[] result = new String[count];
            for (int i = 1; i <= count; i++) {
                byte[] d = rs.getRecord(i);
                result[i - 1] = d == null ? "" : new String(d, "UTF-8");
            }
            rs.closeRecordStore();
            return result;
        } catch (Exception e) {
            return new String[0];
        }
    }

    public void clear() {
        try {
            RecordStore.deleteRecordStore(STORE);
        } catch (Exception e) {}
    }
}
