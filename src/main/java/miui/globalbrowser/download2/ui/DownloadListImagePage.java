/*
 * Image category of the download list. It fills the base page's setupAdapter hook with a
 * three-column grid and an image adapter over the inherited items list, passes configuration
 * changes on to that adapter, and reports itself under the key "picture".
 */
package miui.globalbrowser.download2.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.recyclerview.widget.GridLayoutManager;

import miui.globalbrowser.download.DownloadListImageAdapter;
import miui.globalbrowser.download.R;

public class DownloadListImagePage extends DownloadListPageImpl2 {

    public static DownloadListImagePage newInstance(Context context, Bundle args) {
        return (DownloadListImagePage) DownloadListImagePage.instantiate(context, DownloadListImagePage.class.getName(), args);
    }

    @Override
    protected void setupAdapter() {
        // The column count is fixed at three here. Any further change on rotation is left to the
        // adapter's handleConfigurationChange.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        adapter = new DownloadListImageAdapter(getActivity(), R.layout.download_list_item_image, items);
        adapter.bindToRecyclerView(recyclerView);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The adapter only exists after onViewCreated has run setupAdapter, so a configuration
        // change that arrives before then must skip it.
        if (adapter != null) {
            adapter.handleConfigurationChange(newConfig);
        }
    }

    @Override
    public String getPageKey() {
        return "picture";
    }
}
