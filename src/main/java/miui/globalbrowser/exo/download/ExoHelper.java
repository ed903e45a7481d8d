/*
 * Builds, on first use, one ExoPlayer DownloadManager and the ExoDownloadTracker over it, sharing
 * a single database provider, cache and data source factory between them. getInstance must be
 * called before either getter is reached; later calls return the same object and ignore their
 * context.
 */
package miui.globalbrowser.exo.download;

import android.content.Context;

import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;

import java.io.File;

/**
 * The app's one ExoPlayer download manager and its tracker. Downloads are kept in their own
 * cache folder under the app's files, which is never evicted, and their index in the player's
 * database.
 */
public class ExoHelper {
    private static final String DOWNLOAD_FOLDER = "exo_downloads";

    /**
     * Volatile so the double-checked lock in getInstance never hands out a half-built instance.
     */
    private static volatile ExoHelper sInstance;

    private final DownloadManager downloadManager;
    private final ExoDownloadTracker tracker;

    public static ExoHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (ExoHelper.class) {
                if (sInstance == null) {
                    // The application context is kept, not the caller's, since the instance lives
                    // as long as the process.
                    sInstance = new ExoHelper(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private ExoHelper(Context context) {
        DatabaseProvider databaseProvider = new ExoDatabaseProvider(context);
        // SimpleCache allows only one instance per folder in a process, so this singleton must
        // remain the only place that opens this folder.
        Cache downloadCache = new SimpleCache(new File(context.getFilesDir(), DOWNLOAD_FOLDER),
                new NoOpCacheEvictor(), databaseProvider);
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context);
        downloadManager = new DownloadManager(context, databaseProvider, downloadCache, dataSourceFactory);
        // A new manager holds its downloads until told to go on.
        downloadManager.resumeDownloads();
        tracker = new ExoDownloadTracker(context, downloadManager, dataSourceFactory);
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public ExoDownloadTracker getTracker() {
        return tracker;
    }
}
