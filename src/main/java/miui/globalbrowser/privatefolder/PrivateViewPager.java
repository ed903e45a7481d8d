/*
 * Maps the video, music, image and other pages to indices 0 to 3 of the inherited pages list, the
 * order in which PrivateFolderActivity.initPages builds them.
 */
package miui.globalbrowser.privatefolder;

import android.content.Context;
import android.util.AttributeSet;

import miui.globalbrowser.download2.ui.DownloadPage;
import miui.globalbrowser.download2.ui.DownloadPagerHost;
import miui.globalbrowser.download2.ui.DownloadViewPager;

public class PrivateViewPager extends DownloadViewPager implements DownloadPagerHost {
    public PrivateViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public DownloadPage getVideoPage() {
        return pages.get(0);
    }

    @Override
    public DownloadPage getMusicPage() {
        return pages.get(1);
    }

    @Override
    public DownloadPage getImagePage() {
        return pages.get(2);
    }

    @Override
    public DownloadPage getOtherPage() {
        return pages.get(3);
    }

    @Override
    public DownloadPage getDownloadPage() {
        // This pager has no download page, so it returns null.
        return null;
    }
}
