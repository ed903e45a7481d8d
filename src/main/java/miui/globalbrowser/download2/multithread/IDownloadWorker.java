/*
 * Operations a download worker exposes: reset, start and pause.
 */
package miui.globalbrowser.download2.multithread;

public interface IDownloadWorker {
    public void reset();

    /**
     * start download
     */
    public void startDownload();

    /**
     * pause downloading
     */
    public void pauseDownload();
}
