package miui.globalbrowser.download2.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import miui.globalbrowser.common.AppInfo;

/**
 * Keeps the ids of completed downloads the user has not looked at yet; each shows a red dot in the
 * download list, and any of them shows the red dot on the download tab. The ids are stored in
 * shared preferences so they survive a restart. A download that completes gets its dot, and
 * observers are told its id. A click on an item, leaving the download page, or deleting the
 * download clears its dot, and observers are told which ids were cleared.
 */
public class DownloadIdsHelper {
    private static final String PREFS_NAME = "download_ids";
    private static final String KEY_UNREAD_IDS = "unread_download_ids";

    public interface DownloadTaskObserver {
        /**
         * The download with this id got a red dot.
         */
        void onRedDotAdded(int id);

        /**
         * These ids lost their red dot.
         */
        void onRedDotsCleared(Integer[] ids);
    }

    private static final List<DownloadTaskObserver> sObservers = new CopyOnWriteArrayList<>();
    private static Set<Integer> sUnreadIds;

    private DownloadIdsHelper() {
    }

    public static void addObserver(DownloadTaskObserver observer) {
        if (observer != null && !sObservers.contains(observer)) {
            sObservers.add(observer);
        }
    }

    public static void removeObserver(DownloadTaskObserver observer) {
        sObservers.remove(observer);
    }

    public static synchronized boolean hasUnreadDownloads() {
        return !getUnreadIds().isEmpty();
    }

    public static synchronized boolean hasRedDot(int id) {
        return getUnreadIds().contains(id);
    }

    /**
     * A completed download gets its dot. An id that has one already is ignored.
     */
    public static void addId(int id) {
        synchronized (DownloadIdsHelper.class) {
            if (!getUnreadIds().add(id)) {
                return;
            }
            save();
        }
        for (DownloadTaskObserver observer : sObservers) {
            observer.onRedDotAdded(id);
        }
    }

    /**
     * A clicked item has been seen; its dot goes.
     */
    public static void notifyItemClicked(int id) {
        removeIds(new Integer[]{id});
    }

    /**
     * Leaving the download page counts as having seen every dot on it, so all are cleared.
     */
    public static void onPageHidden() {
        Integer[] cleared;
        synchronized (DownloadIdsHelper.class) {
            Set<Integer> ids = getUnreadIds();
            if (ids.isEmpty()) {
                return;
            }
            cleared = ids.toArray(new Integer[0]);
            ids.clear();
            save();
        }
        notifyCleared(cleared);
    }

    /**
     * Drops the ids, for example of deleted downloads. Ids without a dot are ignored.
     */
    public static void removeIds(Integer[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        List<Integer> cleared = new ArrayList<>();
        synchronized (DownloadIdsHelper.class) {
            Set<Integer> unread = getUnreadIds();
            for (Integer id : ids) {
                if (id != null && unread.remove(id)) {
                    cleared.add(id);
                }
            }
            if (cleared.isEmpty()) {
                return;
            }
            save();
        }
        notifyCleared(cleared.toArray(new Integer[0]));
    }

    private static void notifyCleared(Integer[] ids) {
        for (DownloadTaskObserver observer : sObservers) {
            observer.onRedDotsCleared(ids);
        }
    }

    private static SharedPreferences getPreferences() {
        Context context = AppInfo.getAppContext();
        return context != null ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE) : null;
    }

    /**
     * Loaded from preferences on first use; stays empty while there is no app context.
     */
    private static Set<Integer> getUnreadIds() {
        if (sUnreadIds == null) {
            Set<Integer> ids = new LinkedHashSet<>();
            SharedPreferences prefs = getPreferences();
            if (prefs != null) {
                for (String value : prefs.getStringSet(KEY_UNREAD_IDS, new HashSet<String>())) {
                    try {
                        ids.add(Integer.valueOf(value));
                    } catch (NumberFormatException ignored) {
                        // A malformed entry is dropped.
                    }
                }
                sUnreadIds = ids;
            } else {
                return ids;
            }
        }
        return sUnreadIds;
    }

    private static void save() {
        SharedPreferences prefs = getPreferences();
        if (prefs == null || sUnreadIds == null) {
            return;
        }
        Set<String> values = new HashSet<>();
        for (Integer id : sUnreadIds) {
            values.add(String.valueOf(id));
        }
        prefs.edit().putStringSet(KEY_UNREAD_IDS, values).apply();
    }
}
