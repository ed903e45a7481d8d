/*
 * Creates each download page through its newInstance method. Fragment.instantiate sets args as the
 * fragment's arguments, and the result is returned as a DownloadPage.
 */
package miui.globalbrowser.download2.ui;

import android.content.Context;
import android.os.Bundle;

public class DownloadPageFactory {

    public static DownloadPage createDownloadPage(Context context, Bundle args) {
        // The general page is the full list. The four category pages below share the
        // DownloadListPageImpl2 base.
        return DownloadListPageImpl.newInstance(context, args);
    }


    public static DownloadPage createVideoPage(Context context, Bundle args) {
        return DownloadListVideoPage.newInstance(context, args);
    }

    public static DownloadPage createImagePage(Context context, Bundle args) {
        return DownloadListImagePage.newInstance(context, args);
    }

    public static DownloadPage createMusicPage(Context context, Bundle args) {
        return DownloadListMusicPage.newInstance(context, args);
    }

    public static DownloadPage createOtherPage(Context context, Bundle args) {
        return DownloadListOtherPage.newInstance(context, args);
    }


}
