/*
 * Selection and edit-mode operations shared by single pages and by the pager that routes them to
 * its pages, plus the callback a page uses to report item clicks and long clicks.
 */
package miui.globalbrowser.download2.ui;

import android.view.View;

import java.util.List;

import miui.globalbrowser.download2.DownloadItem;

public interface DownloadSelectable {
    List<DownloadItem> getSelectedDataList();
    void enterEditMode();
    void exitEditMode();
    void setOnActionListener(ItemActionListener actionListener);

    public interface ItemActionListener {
        boolean onItemLongClick(int position, DownloadItem item, View view);
        boolean onItemClick(int position, DownloadItem item, View view);
    }
}
