/*
 * Process-wide singleton that decides when browsing history is synced and runs the sync on
 * SyncThread's looper. pushEntity, triggerSync and fullSync each return early in incognito mode,
 * when the history-sync switch is off, or when no account is signed in. triggerSync only uploads,
 * while fullSync downloads and then uploads and reports begin, success or error to the listeners.
 * registerObserver watches the history URI and calls triggerSync on every tenth local change,
 * ignoring changes flagged as coming from sync itself.
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync.history;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.bookmark.sync.SyncException;
import com.miui.org.chromium.chrome.browser.bookmark.sync.SyncListener;
import com.miui.org.chromium.chrome.browser.bookmark.sync.SyncThread;

import java.util.LinkedList;
import java.util.List;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.provider.VisitedUrls;

import core.base.app.activity.lifecycle.AppContextHolder;
import miui.globalbrowser.common.util.ThreadUtils;

public class HistorySyncManager {
    private Context context;
    com.miui.org.chromium.chrome.browser.bookmark.sync.SyncModel<HistoryEntity> historySyncer;
    /**
     * This is the number of local history changes between automatic uploads.
     */
    private int syncEveryCount = 10;
    /**
     * Counts local changes since the observer was registered and is never reset, so the modulo
     * test in onChange picks every tenth one.
     */
    private int changeCounter = 0;
    /**
     * Guards registerObserver against registering a second observer; nothing here sets it back to
     * false.
     */
    private boolean observerRegistered = false;

    private List<SyncListener> listeners = new LinkedList<>();
    private Handler syncHandler;
    private ContentObserver contentObserver;

    /**
     * The holder class is initialized on the first getInstance call, which builds the single
     * instance lazily and thread-safely through class initialization.
     */
    private static final class SingletonHolder {
        private static final HistorySyncManager INSTANCE =
                new HistorySyncManager();
    }

    public static HistorySyncManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private boolean isSyncAdapterUri(Uri uri) {
        return uri.getBooleanQueryParameter("caller_is_syncadapter", false);
    }

    private boolean isSyncEnabled() {
        return KvPrefs.isSwitchSyncHistory();
    }

    private synchronized void notifyListenersOnError() {
        for (final SyncListener listener : listeners) {
            // Each callback is wrapped in a Runnable and passed to ThreadUtils.post instead of
            // being called inline while the manager's lock is held.
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError();
                }
            });
        }
    }

    private synchronized void notifyListenersOnSuccess() {
        for (final SyncListener listener : listeners) {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    private synchronized void notifyListenersOnBegin() {
        for (final SyncListener listener : listeners) {
            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBegin();
                }
            });
        }
    }

    public boolean isInvalidateDirtyUri(Uri uri) {
        return uri.getBooleanQueryParameter("is_invalidate_dirty", false);
    }

    /**
     * A Handler on SyncThread's looper serializes uploads, downloads and observer callbacks on
     * that single thread.
     */
    private HistorySyncManager() {
        context = AppContextHolder.getAppContext();
        historySyncer = new HistorySyncModel();
        syncHandler = new Handler(SyncThread.getLooper());
    }

    public void pushEntity(HistoryEntity entity, com.miui.org.chromium.chrome.browser.bookmark.sync.SyncCallback callback) {
        if (BrowserPreferences.getInstance().isIncognitoModeEnabled()) {
            return;
        }
        if (!isSyncEnabled()) {
            return;
        }
        if (!com.miui.org.chromium.chrome.browser.signin.AccountUtils.isSignedIn(context)) {
            // not login
            return;
        }
        // uploadEntity is called directly on the calling thread, not through syncHandler.
        historySyncer.uploadEntity(entity, callback);
    }

    public void triggerSync() {
        if (BrowserPreferences.getInstance().isIncognitoModeEnabled()) {
            return;
        }
        if (!isSyncEnabled()) {
            return;
        }

        if (!com.miui.org.chromium.chrome.browser.signin.AccountUtils.isSignedIn(context)) {
            // not login
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    historySyncer.upload();
                } catch (SyncException e) {
                    LogUtil.e("HistorySyncManager", e.toString());
                }
            }
        };

        // Runs inline when already on the sync looper, as it is when called from the observer, and
        // otherwise queues the work on that looper.
        if (Looper.myLooper() == syncHandler.getLooper()) {
            runnable.run();
        } else {
            syncHandler.post(runnable);
        }
    }

    public void registerObserver() {
        // Only incognito is checked here; the sync switch and sign-in state are checked by
        // triggerSync each time a change fires.
        if (BrowserPreferences.getInstance().isIncognitoModeEnabled()) {
            return;
        }
        if (observerRegistered) {
            return;
        }
        // The observer is built on syncHandler, so onChange runs on the sync looper and the
        // triggerSync it calls uploads inline.
        contentObserver = new ContentObserver(syncHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // Changes made by the sync itself are ignored; every syncEveryCount-th local change triggers a sync
                if (isSyncAdapterUri(uri) || isInvalidateDirtyUri(uri)) {
                    // do nothing
                } else {
                    changeCounter++;
                    // With syncEveryCount 10, changes 1 to 9 do nothing, the 10th triggers an
                    // upload, and the 20th triggers the next one.
                    if (changeCounter > 1 && changeCounter % syncEveryCount == 0) {
                        triggerSync();
                    }
                }
            }
        };
        // Passing true for notifyForDescendants also reports changes made to URIs below the
        // history URI.
        context.getContentResolver()
            .registerContentObserver(VisitedUrls.History.URI, true, contentObserver);
        observerRegistered = true;
    }

    public void fullSync() {
        if (BrowserPreferences.getInstance().isIncognitoModeEnabled()) {
            return;
        }
        if (!isSyncEnabled()) {
            return;
        }
        if (!com.miui.org.chromium.chrome.browser.signin.AccountUtils.isSignedIn(context)) {
            // not login
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                notifyListenersOnBegin();
                try {
                    // Download runs before upload; if either throws, the error listeners are
                    // notified and success is not, so onSuccess means both steps finished.
                    historySyncer.download();
                    historySyncer.upload();
                } catch (SyncException e) {
                    LogUtil.e("HistorySyncManager", e.toString());
                    notifyListenersOnError();
                    return;
                }
                notifyListenersOnSuccess();
            }
        };
        if (Looper.myLooper() == syncHandler.getLooper()) {
            runnable.run();
        } else {
            syncHandler.post(runnable);
        }
    }
}
