/*
 * Catch-all category of the download list. It fills the base page's setupAdapter hook with a
 * vertical list and the "other" adapter over the inherited items list, and reports itself under
 * the key "other".
 */
package miui.globalbrowser.download2.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import miui.globalbrowser.download.DownloadListOtherAdapter;
import miui.globalbrowser.download.R;

public class DownloadListOtherPage extends DownloadListPageImpl2 {

    public static DownloadListOtherPage newInstance(Context context, Bundle args) {
        return (DownloadListOtherPage) DownloadListOtherPage.instantiate(context, DownloadListOtherPage.class.getName(), args);
    }

    @Override
    protected void setupAdapter() {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        adapter = new DownloadListOtherAdapter(getActivity(), R.layout.download_list_item_other, items);
        // Binding must happen inside this hook, since the base class calls setItemActionListener
        // and setEmptyView on the adapter right after it.
        adapter.bindToRecyclerView(recyclerView);
    }

    @Override
    public String getPageKey() {
        return "other";
    }
}
