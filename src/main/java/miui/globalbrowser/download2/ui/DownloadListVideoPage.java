/*
 * Video category of the download list. It fills the base page's setupAdapter hook with a
 * two-column grid and a video adapter over the inherited items list, passes configuration changes
 * on to that adapter, and reports itself under the key "video".
 */
package miui.globalbrowser.download2.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;

import miui.globalbrowser.download.DownloadListVideoAdapter;
import miui.globalbrowser.download.R;

public class DownloadListVideoPage extends DownloadListPageImpl2 {

    public static DownloadListVideoPage newInstance(Context context, Bundle args) {
        return (DownloadListVideoPage) DownloadListVideoPage.instantiate(context, DownloadListVideoPage.class.getName(), args);
    }

    @Override
    protected void setupAdapter() {
        // The two columns are fixed here. Any adjustment on rotation happens in the adapter's
        // handleConfigurationChange.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter = new DownloadListVideoAdapter(getActivity(), R.layout.download_list_item_video, items);
        adapter.bindToRecyclerView(recyclerView);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can arrive before onViewCreated has created the adapter, so null
        // has to be tolerated.
        if (adapter != null) {
            adapter.handleConfigurationChange(newConfig);
        }
    }

    @Override
    public String getPageKey() {
        return "video";
    }
}
