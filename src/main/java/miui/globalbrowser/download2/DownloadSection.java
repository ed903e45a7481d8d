/*
 * Wraps either a DownloadItem or a header string as an entry for a sectioned multi-type list
 * adapter, and reports the row type it was built with.
 */
package miui.globalbrowser.download2;

import com.chad.library.adapter.base.entity.SectionMultiEntity;

/**
 * section entry
 */
public class DownloadSection extends SectionMultiEntity<DownloadItem> {
    public String title;
    public int itemType;
    public miui.globalbrowser.download2.DownloadItem item;

    @Override
    public int getItemType() {
        return itemType;
    }

    public DownloadSection(DownloadItem item, String title, int itemType) {
        super(item);
        this.item = item;
        this.title = title;
        this.itemType = itemType;
    }

    /**
     * Header rows keep itemType at 0 and item null; title repeats the header text.
     */
    public DownloadSection(String header, boolean isHeader) {
        super(isHeader, header);
        this.title = header;
    }
}
