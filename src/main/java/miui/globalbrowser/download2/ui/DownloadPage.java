/*
 * Contract implemented by each download list fragment. It adds list editing by download id,
 * progress updates and selection queries to the edit-mode operations of DownloadSelectable.
 * asFragment gives callers the fragment so they can attach it.
 */
package miui.globalbrowser.download2.ui;

import android.app.Fragment;

import java.util.List;

import miui.globalbrowser.download2.DownloadItem;

/**
 * Interface for download item list. Be impelmented by fragment
 */
public interface DownloadPage extends DownloadSelectable {

    public void selectAll();

    public void selectItem(int id);

    // page key identifier
    public String getPageKey();

    /**
     * Ids are the values from DownloadItem.getId. Both implementations return null for an unknown
     * id and skip adding an id that is already listed.
     */
    public DownloadItem findItemById(int id);
    public void removeItemById(int id);
    public void addItem(DownloadItem item);
    public Fragment asFragment();

    public void notifyDataChanged();

    public void setData(List<DownloadItem> listData);

    public void insertItem(int index, DownloadItem item);
    public void removeItem(DownloadItem item);

    public void deselectItem(int id);

    public void deselectAll();

    public void updateItem(DownloadItem item);


    /**
     * Only DownloadListPageImpl acts on progress. The category pages implement this as an empty
     * method.
     */
    void onDownloadProgress(final int id, final int state, long totalSize, long currentSize, long speed);
    boolean isItemSelected(int id);
    boolean isAllSelected();

}
