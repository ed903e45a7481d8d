/*
 * Container of the download pages that exposes each category page, the full list and the page
 * currently shown, on top of the shared selection operations.
 */
package miui.globalbrowser.download2.ui;

import java.util.List;

public interface DownloadPagerHost extends DownloadSelectable {
    DownloadPage getVideoPage();
    DownloadPage getMusicPage();
    DownloadPage getImagePage();
    DownloadPage getOtherPage();
    DownloadPage getDownloadPage();
    List<DownloadPage> getAllPage();
    DownloadPage getCurrentPage();
}
