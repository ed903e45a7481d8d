/*
 * Queues ExoPlayer downloads and fans their state changes out to callers. startDownload adds the
 * caller's listener to a shared set, prepares a DownloadHelper in the background and, once it is
 * ready, adds a request keyed by the URI string. The single manager listener installed in the
 * constructor then tells every registered listener about every download. getDownload looks the
 * same key up among the active downloads first and then in the stored index. A listener stays
 * registered until removeListener is called.
 */
package miui.globalbrowser.exo.download;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadHelper;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Starts downloads on the download manager and passes its state changes on to listeners. A
 * download's id is its URI; its request carries the name it was started with.
 */
public class ExoDownloadTracker {

    public interface Listener {
        /** The media could not be read to work out what to download. */
        void onError();

        /** A download changed state; every download of the manager is told to every listener. */
        void onTaskStateChanged(DownloadManager downloadManager, Download download);
    }

    private final Context context;
    private final DownloadManager downloadManager;
    private final DataSource.Factory dataSourceFactory;
    /**
     * Copy-on-write, so the manager listener can iterate while callers add or remove listeners;
     * adding the same listener twice keeps one entry.
     */
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    ExoDownloadTracker(Context context, DownloadManager downloadManager, DataSource.Factory dataSourceFactory) {
        this.context = context;
        this.downloadManager = downloadManager;
        this.dataSourceFactory = dataSourceFactory;
        // Registered once for the tracker's lifetime and never removed; finalException is dropped,
        // so listeners only see the download's new state.
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, @Nullable Exception finalException) {
                for (Listener listener : listeners) {
                    listener.onTaskStateChanged(manager, download);
                }
            }
        });
    }

    /**
     * Reads the media at uri (a playlist is read to find its parts) and queues its download. The
     * extension, when not empty, stands for the one in the URI when telling the media's type.
     */
    public void startDownload(final String name, final Uri uri, String extension, final Listener listener) {
        // Nothing here removes it again, and it hears about every download, not just this one;
        // onError, by contrast, reaches only this listener.
        listeners.add(listener);
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(uri)
                .setMimeType(mimeTypeOf(Util.inferContentType(uri, extension)))
                .build();
        DownloadHelper helper = DownloadHelper.forMediaItem(context, mediaItem, null, dataSourceFactory);
        helper.prepare(new DownloadHelper.Callback() {
            @Override
            public void onPrepared(DownloadHelper helper) {
                // The URI string is the id that getDownload searches for, and the name travels as
                // the request's UTF-8 data bytes.
                downloadManager.addDownload(helper.getDownloadRequest(uri.toString(), Util.getUtf8Bytes(name)));
                helper.release();
            }

            @Override
            public void onPrepareError(DownloadHelper helper, IOException e) {
                listener.onError();
                helper.release();
            }
        });
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The download of uri, or null when the manager has none. One under way is taken from the
     * manager's current downloads, whose progress is live; an ended one from its index.
     */
    @Nullable
    public Download getDownload(Uri uri) {
        for (Download download : downloadManager.getCurrentDownloads()) {
            if (download.request.id.equals(uri.toString())) {
                return download;
            }
        }
        try {
            // An IOException from the index is reported as no download.
            return downloadManager.getDownloadIndex().getDownload(uri.toString());
        } catch (IOException e) {
            return null;
        }
    }

    @Nullable
    private static String mimeTypeOf(int contentType) {
        switch (contentType) {
            case C.TYPE_HLS:
                return MimeTypes.APPLICATION_M3U8;
            case C.TYPE_DASH:
                return MimeTypes.APPLICATION_MPD;
            case C.TYPE_SS:
                return MimeTypes.APPLICATION_SS;
            default:
                return null;
        }
    }
}
