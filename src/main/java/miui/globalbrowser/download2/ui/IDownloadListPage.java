/*
 * Contract for one category's list page: editing its data list by position or item, tracking
 * selection, pushing progress and status updates to items, and exposing its Fragment and name.
 * Listener and multi-select handling come from IDownloadPage.
 */
package miui.globalbrowser.download2.ui;

import android.app.Fragment;

import java.util.List;

import miui.globalbrowser.download2.DownloadInfo;

public interface IDownloadListPage extends IDownloadPage {
    public void setDataList(List<DownloadInfo> data);
    public void addDataItem(int index, DownloadInfo item);
    public void removeDataItem(DownloadInfo info);
    public void removeDataList(List<DownloadInfo> infos);
    public DownloadInfo getDataItem(int position);

    public void selectItem(final int position);
    public void unselectItem(final int position);
    public void selectAll();
    public void unselectAll();
    public boolean isSelected(final int position);
    public boolean isAllSelected();

    public void updateProgress(final DownloadInfo di);
    /**
     * Addresses the item by list position, while updateProgress takes the DownloadInfo itself.
     */
    public void updateActionStatus(final int pos, final int status, long percent, long progress, final long speed);

    public void notifyDataChanged();

    public Fragment getFragment();
    public String getPageName();
}
