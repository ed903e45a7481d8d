/*
 * Keeps the download list model: unfinished downloads in one list and finished ones in another,
 * split by status. A third "on show" list of finished items is either that same list, when the
 * filter is "all", or a filtered copy for one media type. setTypeOnShow rebuilds that copy, and
 * addDownloadItem keeps it in step. updateCompleteItem moves an item out of the unfinished list
 * and reloads it from DownloadManagerHelper. Position getters log and return null rather than
 * throw.
 */
package miui.globalbrowser.download;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.util.LogUtil;

public class DownloadItems {

    List<DownloadItem> mDownloadingItems;
    List<DownloadItem> mDownloadedItems;
    /**
     * Shares the list object with mDownloadedItems while the filter is "all". Adding or clearing
     * through one then affects the other.
     */
    List<DownloadItem> mDownloadedItemsOnShow;

    DownloadManagerHelper mDownloadManagerHelper;

    String mMediaTypeOnShow;
    Context mContext;

    public DownloadItems(Context context) {
        mContext = context;
        mDownloadingItems = new ArrayList<>();
        mDownloadedItems = new ArrayList<>();
        mDownloadedItemsOnShow = mDownloadedItems;
        mMediaTypeOnShow = "all";
        mDownloadManagerHelper = DownloadManagerHelper.getInstance(mContext);
    }

    public void addDownloadItem(DownloadItem item) {
        if (item == null) {
            return;
        }
        // status 3 marks a finished download
        if (item.status != 3) {
            mDownloadingItems.add(item);
        } else {
            mDownloadedItems.add(item);
            // With "all" shown, the on-show list is the finished list itself and already holds the
            // item, so returning avoids adding it twice. Otherwise only an item whose filter_type
            // matches the shown type is added.
            if (mMediaTypeOnShow == "all" || !mMediaTypeOnShow.equals(item.filter_type)) {
                return;
            }
            mDownloadedItemsOnShow.add(item);
        }
    }

    /**
     * Returns null, after logging, for a position outside the list.
     */
    public DownloadItem getDownloadingItem(int position) {
        try {
            return mDownloadingItems.get(position);
        } catch (IndexOutOfBoundsException e) {
            LogUtil.d("download_items", e.toString());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Indexes the filtered finished list, not all finished items.
     */
    public DownloadItem getDownloadedItem(int position) {
        try {
            return mDownloadedItemsOnShow.get(position);
        } catch (IndexOutOfBoundsException e) {
            LogUtil.d("download_items", e.toString());
            e.printStackTrace();
        }

        return null;
    }

    public void removeAllItems() {
        try {
            mDownloadingItems.clear();
            mDownloadedItems.clear();
            mDownloadedItemsOnShow.clear();
        } catch (UnsupportedOperationException e) {
            LogUtil.d("download_items", e.toString());
            e.printStackTrace();
        }
    }

    public int getDownloadingCount() {
        if (mDownloadingItems == null) {
            return 0;
        }
        return mDownloadingItems.size();
    }

    public int getDownloadedCount() {
        if (mDownloadedItemsOnShow == null) {
            return 0;
        }
        return mDownloadedItemsOnShow.size();
    }

    public int getTotalCount() {
        return getDownloadedCount() + getDownloadingCount();
    }

    /**
     * A null or unchanged type is ignored, so the list is not rebuilt needlessly. For example,
     * "video" over filter types [video, music, video] gives a two-item list in the original order.
     */
    public void setTypeOnShow(String typeOnShow) {
        if (typeOnShow == null || typeOnShow.equals(mMediaTypeOnShow)) {
            return;
        }
        mMediaTypeOnShow = typeOnShow;
        if (typeOnShow.equals("all")) {
            mDownloadedItemsOnShow = mDownloadedItems;
            return;
        }
        mDownloadedItemsOnShow = new ArrayList<>();
        for (int i = 0 ; i < mDownloadedItems.size(); i++) {
            DownloadItem item = mDownloadedItems.get(i);
            if (item == null || !typeOnShow.equals(item.filter_type)) {
                continue;
            }
            mDownloadedItemsOnShow.add(item);
        }
    }

    public CharSequence getShowTypeText() {
        Resources resources = mContext.getResources();
        String pkgName = mContext.getPackageName();
        // Resolves a string resource named download_filter_ plus the shown type at runtime. An id
        // of 0 means no such resource, and the "all" label is used instead. The text is wrapped in
        // u tags so it renders underlined.
        int id = resources.getIdentifier("download_filter_" + mMediaTypeOnShow, "string", pkgName);
        String text = id > 0 ? resources.getString(id) : resources.getString(R.string.download_filter_all);
        return Html.fromHtml("<u>" + text + "</u>");
    }

    public static class DownloadItem {
        public boolean checked;
        public long download_id;
        public String title;
        public String file_name;
        public int status;
        public int reason;
        public long size;
        public long curr_size;
        public long speed;
        public String local_uri;
        public String icon_url;
        public long update_time;
        public String filter_type;
        public String media_type;

        public android.widget.ProgressBar downloadProgressBar = null;

    }

    /**
     * Unfinished ids come first, then all finished ids, ignoring the media filter. Null items are
     * skipped, which leaves their slots as null at the end of the array.
     */
    public Long[] getDownloadIds() {
        Long[] downloadIds = new Long[mDownloadedItems.size() + mDownloadingItems.size()];
        int index = 0;
        for (int i = 0; i < mDownloadingItems.size(); i++) {
            DownloadItem downloadingItem = getDownloadingItem(i);
            if (downloadingItem == null) {
                continue;
            }
            downloadIds[index] = downloadingItem.download_id;
            index++;
        }
        for (int i = 0; i < mDownloadedItems.size(); i++) {
            DownloadItem downloadedItem = mDownloadedItems.get(i);
            if (downloadedItem == null) {
                continue;
            }
            downloadIds[index] = downloadedItem.download_id;
            index++;
        }
        return downloadIds;
    }

    /**
     * Only finished items currently shown are changed. Finished items hidden by the filter keep
     * their old flag.
     */
    public void setAllChecked(boolean checked) {
        for (int i = 0; i < mDownloadingItems.size(); i++) {
            DownloadItem downloadingItem = getDownloadingItem(i);
            downloadingItem.checked = checked;
        }
        for (int i = 0; i < mDownloadedItemsOnShow.size(); i++) {
            DownloadItem downloadedItem = getDownloadedItem(i);
            downloadedItem.checked = checked;
        }
    }

    /**
     * Removes the first unfinished item with this id, breaking at once so the shifted indexes are
     * never used. The fresh record is then re-added by status, so an item that is still not
     * finished goes back to the end of the unfinished list. A null lookup result just drops the
     * item.
     */
    public void updateCompleteItem(long downloadId) {
        for (int i = 0; i < mDownloadingItems.size(); i++) {
            DownloadItem downloadingItem = getDownloadingItem(i);
            if (downloadingItem == null) {
                continue;
            }
            if (downloadingItem.download_id != downloadId) {
                continue;
            }
            mDownloadingItems.remove(i);
            break;
        }
        DownloadManagerHelper downloadHelper = DownloadManagerHelper.getInstance(mContext);
        DownloadItem item = downloadHelper.getDownloadItem(downloadId);
        if (item != null) {
            addDownloadItem(item);
        }
    }

    /**
     * Linear scan that returns the first unfinished item with this id, or null.
     */
    public DownloadItem getDownloadingItemById(long id) {
        for (int i = 0; i < mDownloadingItems.size(); i++) {
            DownloadItem downloadingItem = getDownloadingItem(i);
            if (downloadingItem == null) {
                continue;
            }
            if (downloadingItem.download_id == id) {
                return downloadingItem;
            }
        }
        return null;
    }
}
