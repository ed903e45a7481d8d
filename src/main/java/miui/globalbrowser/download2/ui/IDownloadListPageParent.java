/*
 * Contract for a container of category list pages, with getters for the current page, each
 * category page and all pages, plus the listener and multi-select operations of IDownloadPage.
 */
package miui.globalbrowser.download2.ui;

import java.util.List;

public interface IDownloadListPageParent extends IDownloadPage {
    public IDownloadListPage getCurrentPage();
    public IDownloadListPage getDownloadPage();
    public IDownloadListPage getVideoPage();
    public IDownloadListPage getMusicPage();
    public IDownloadListPage getImagePage();
    public IDownloadListPage getOtherPage();
    public List<IDownloadListPage> getAllPage();
}
