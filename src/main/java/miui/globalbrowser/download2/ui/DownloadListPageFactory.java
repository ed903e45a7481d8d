/*
 * Static factory that builds a list page for each download category (all downloads, video, music,
 * images and other). Each method passes the same Context and argument Bundle to that page class's
 * create method.
 */
package miui.globalbrowser.download2.ui;

import android.content.Context;
import android.os.Bundle;

public class DownloadListPageFactory {
    public static IDownloadListPage createDownloadListPage(Context context, Bundle args) {
        return DownloadListPageImpl.create(context, args);
    }

    public static IDownloadListPage createVideoListPage(Context context, Bundle args) {
        return DownloadListVideoPage.create(context, args);
    }

    public static IDownloadListPage createMusicListPage(Context context, Bundle args) {
        return DownloadListMusicPage.create(context, args);
    }

    public static IDownloadListPage createImageListPage(Context context, Bundle args) {
        return DownloadListImagePage.create(context, args);
    }

    public static IDownloadListPage createOtherListPage(Context context, Bundle args) {
        return DownloadListOtherPage.create(context, args);
    }

}
