/*
 * Keeps in-memory lookup entries in two tables as a single shared instance reached through get().
 * One table is keyed by local URI string and the other by download id. delete removes an entry
 * from both tables, using whichever key the caller supplies. It finds the other table's key by
 * scanning that table for the same QuickInfo object.
 */
package miui.globalbrowser.download2;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class DownloadStorageMemCache {
    private static DownloadStorageMemCache sInstance;
    private Map<String, QuickInfo> localQuickTable = new HashMap<String, QuickInfo>();
    private Map<Integer, QuickInfo> downloadQuickTable = new HashMap<Integer, QuickInfo>();

    private DownloadStorageMemCache() {

    }

    /**
     * The first call creates the instance under the class lock, and every later call returns that
     * same object.
     */
    public static DownloadStorageMemCache get() {
        synchronized (DownloadStorageMemCache.class) {
            if (null == sInstance) {
                synchronized (DownloadStorageMemCache.class) {
                    sInstance = new DownloadStorageMemCache();
                }
            }
        }

        return sInstance;
    }

    /**
     * An empty localUri together with a negative downloadId returns without changing anything.
     * Otherwise the given key picks the entry, and the other table is cleared by identity match.
     * For example, delete("", 7) removes id 7, then every URI key whose value is that same object.
     */
    public synchronized void delete(String localUri, int downloadId) {
        QuickInfo quickInfo;
        if (TextUtils.isEmpty(localUri)) {
            if (downloadId < 0)
                return;
            quickInfo = downloadQuickTable.get(downloadId);
            downloadQuickTable.remove(downloadId);
            if (!TextUtils.isEmpty(localUri)) {
                localQuickTable.remove(localUri);
            } else {
                for (String key : localQuickTable.keySet()) {
                    if (localQuickTable.get(key) == quickInfo) {
                        localQuickTable.remove(key);
                    }
                }
            }
        } else {
            quickInfo = localQuickTable.get(localUri);
            localQuickTable.remove(localUri);
            if (downloadId >= 0) {
                downloadQuickTable.remove(downloadId);
            } else {
                for (int key : downloadQuickTable.keySet()) {
                    if (downloadQuickTable.get(key) == quickInfo) {
                        downloadQuickTable.remove(key);
                    }
                }
            }
        }
    }

    /**
     * delete compares these entries with ==, so both tables are expected to hold the same object
     * for one download.
     */
    private static class QuickInfo {
        public int downloadId = 0;
        public String localUri = "";

        public int status = -100;
    }
}
