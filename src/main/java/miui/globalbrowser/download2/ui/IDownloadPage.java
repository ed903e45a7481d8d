/*
 * Base contract shared by download pages. Its listener receives the position, DownloadInfo and
 * View for clicks and long clicks, and the page can enter or leave multi-select and return the
 * selected items.
 */
package miui.globalbrowser.download2.ui;

import android.view.View;

import java.util.List;

import miui.globalbrowser.download2.DownloadInfo;

public interface IDownloadPage {
    public static interface OnActionListener {
        public boolean onItemClick(final int pos, DownloadInfo di, final View v);
        public boolean onItemLongClick(final int pos, DownloadInfo di, final View v);
    }


    public void setOnActionListener(OnActionListener l);

    public void enterMultiSelect();
    public void exitMultiSelect();

    public List<DownloadInfo> getSelectedDataList();

}
