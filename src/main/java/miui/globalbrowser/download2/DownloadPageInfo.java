/*
 * Pairs a DownloadInfo with a display text and an integer type in public fields set by the
 * constructor.
 */
package miui.globalbrowser.download2;

public class DownloadPageInfo {
    public DownloadInfo downloadInfo;
    public int type;
    public String text;
    
    public DownloadPageInfo(DownloadInfo info, String text, int type) {
        super();
        this.downloadInfo = info;
        this.text = text;
        this.type = type;
    }
}
