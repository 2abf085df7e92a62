/*
 * Keeps subscribed videos in a device record store, one UTF-8 record "videoId|videoTitle" per
 * video. Each method opens the store (creating it if absent), does its work and closes it before
 * returning, so no setup or call order is needed. addSubscription calls isSubscribed to refuse
 * duplicates, and lookups compare only the text before the first '|'. Errors are swallowed and
 * reported as false or as the list gathered so far.
 */
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class SubscriptionManager {

    private static final String STORE_NAME = "S60TubeSubs";

    /**
     * Returns true only when a new record was written; false means the id was already present or a
     * store error occurred.
     */
    public static boolean addSubscription(String videoId, String videoTitle) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);

            if (isSubscribed(videoId)) {
                rs.closeRecordStore();
                return false;
            }

            String data = videoId + "|" + videoTitle;
            byte[] bytes = data.getBytes("UTF-8");
            rs.addRecord(bytes, 0, bytes.length);
            rs.closeRecordStore();
            return true;

        } catch (Exception e) {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception ex) {}
            return false;
        }
    }

    public static boolean isSubscribed(String videoId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            // With no filter or comparator, records come in no set order, and the first id match
            // ends the scan.
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                byte[] bytes = re.nextRecord();
                String str = new String(bytes, "UTF-8");
                // Records without a '|' are skipped. For "abc|My clip" the id is "abc", so a title
                // containing '|' does not disturb the match.
                int p = str.indexOf('|');
                if (p != -1) {
                    String id = str.substring(0, p);
                    if (id.equals(videoId)) {
                        rs.closeRecordStore();
                        return true;
                    }
                }
            }

            rs.closeRecordStore();
            return false;

        } catch (Exception e) {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception ex) {}
            return false;
        }
    }

    public static boolean removeSubscription(String videoId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                // The record id is needed for deleteRecord, so ids are fetched rather than bytes;
                // only the first match is removed.
                int id = re.nextRecordId();
                byte[] bytes = rs.getRecord(id);
                String str = new String(bytes, "UTF-8");
                int p = str.indexOf('|');
                if (p != -1) {
                    String storedId = str.substring(0, p);
                    if (storedId.equals(videoId)) {
                        rs.deleteRecord(id);
                        rs.closeRecordStore();
                        return true;
                    }
                }
            }

            rs.closeRecordStore();
            return false;

        } catch (Exception e) {
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception ex) {}
            return false;
        }
    }

    public static Vector getAllSubscriptions() {
        Vector all = new Vector();
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(STORE_NAME, true);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                byte[] bytes = re.nextRecord();
                String str = new String(bytes, "UTF-8");
                all.addElement(str);
            }

            rs.closeRecordStore();

        } catch (Exception e) {
            // The Vector still holds any records read before the error, so a partial list is
            // returned.
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception ex) {}
        }
        return all;
    }
}
