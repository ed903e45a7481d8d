/*
 * Schedules and runs bookmark sync for a signed-in account, handing the pull and push work to a
 * sync model on the SyncThread looper. A content observer on the bookmarks URI counts local edits
 * and starts a push on every fifth counted change. It ignores notifications flagged by the sync
 * model's own writes. A full sync runs pull and then push, and reports start, success or failure
 * to registered listeners, with each callback posted to the UI thread. Work runs inline when the
 * caller is already on the sync looper; otherwise it is posted there.
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync.bookmark;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.ThreadUtils;
import com.miui.org.chromium.chrome.browser.bookmark.sync.AbstractSyncModel;
import com.miui.org.chromium.chrome.browser.bookmark.sync.ISyncManager;
import com.miui.org.chromium.chrome.browser.bookmark.sync.SyncException;
import com.miui.org.chromium.chrome.browser.bookmark.sync.SyncThread;
import com.miui.org.chromium.chrome.browser.bookmark.sync.BookmarkSyncCallback;
import com.miui.org.chromium.chrome.browser.signin.AccountUtils;

import java.util.LinkedList;
import java.util.List;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.constants.BrowserContract;

public final class BookmarkSyncManager implements ISyncManager<BookmarkEntity> {

    private ContentObserver mBookmarksObserver;
    /**
     * Push interval in counted changes; it is never changed here, so a push fires on the 5th,
     * 10th, 15th counted change and so on.
     */
    private int mBookmarkTriggerCount = 5;
    /**
     * Cumulative since startSchedule; it is never reset, so the modulo test alone spaces the
     * pushes.
     */
    private int mBookmarkChangeCount = 0;
    private boolean mScheduled = false;
    private List<BookmarkSyncCallback> mListeners = new LinkedList<>();
    private Context mAppContext;
    private Handler mHandler;

    AbstractSyncModel<BookmarkEntity> mBookmarkSyncModel;

    private BookmarkSyncManager() {
        mAppContext = AppInfo.getAppContext();
        mBookmarkSyncModel = new BookmarkSyncModel();
        // Bound to SyncThread's looper, so observer callbacks and posted sync and push work all
        // run one at a time on that thread.
        mHandler = new Handler(SyncThread.getLooper());
    }

    public static BookmarkSyncManager getInstance() {
        return Holder.sInstance;
    }

    @Override
    public void startSchedule() {
        // A second call would register a duplicate observer and double-count every change.
        if(mScheduled) return;

        // Delivered through mHandler, so the counter is only touched on the sync thread.
        mBookmarksObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {

                boolean isCallerSyncAdapter = isCallerSyncAdapter(uri);
                boolean isInvalidateDirty = isInvalidateDirty(uri);
                // BookmarkSyncModel tags its pulled writes with caller_is_syncadapter and its
                // dirty-clearing writes with is_invalidate_dirty. Skipping those URIs keeps sync's
                // own writes from counting as user edits and setting off more pushes.
                if(!isCallerSyncAdapter && !isInvalidateDirty) {
                    mBookmarkChangeCount++;

                    // Example: counts 1 to 4 do nothing, 5 pushes, and 6 to 9 do nothing. The
                    // count > 1 guard never matters at a trigger count of 5.
                    if(mBookmarkChangeCount > 1 && mBookmarkChangeCount % mBookmarkTriggerCount == 0) {
                        push();
                    }
                }
            }
        };
        // notifyForDescendants is true, so changes on URIs under the bookmarks URI are delivered
        // too.
        mAppContext.getContentResolver().registerContentObserver(BrowserContract.BookmarksContract.uri, true, mBookmarksObserver);
        mScheduled = true;
    }

    @Override
    public void sync() {
        // When signed out, it returns without any listener callback.
        if(!AccountUtils.isSignedIn(mAppContext)) {
            return;
        }
        // Pull runs before push. If either throws, listeners get only onSyncFailed and onSyncSuccess
        // is skipped.
        Runnable syncRunnable = new Runnable() {
            @Override
            public void run() {
                notifySyncStart();

                try {
                    mBookmarkSyncModel.pull();
                    mBookmarkSyncModel.push();

                } catch (SyncException e) {
                    LogUtil.e("BookmarkSyncManager", e.toString());
                    notifySyncFail();
                    return;
                }
                notifySyncFinish();


            }
        };
        // On the sync thread it runs immediately instead of being queued behind the current
        // message.
        if(Looper.myLooper() == mHandler.getLooper()) {
            syncRunnable.run();
        } else {
            mHandler.post(syncRunnable);
        }
    }

    /**
     * The notify methods share the instance lock with register and unregister, so the list can't
     * change while it is being iterated. Callbacks are posted to the UI thread, so they run after
     * the lock is released. A listener removed after posting can still receive the callback.
     */
    private synchronized void notifySyncStart() {
        for(final BookmarkSyncCallback syncStateListener : mListeners) {
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    syncStateListener.onSyncStarted();

                }
            });
        }
    }

    private synchronized void notifySyncFinish() {
        for(final BookmarkSyncCallback syncStateListener : mListeners) {
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    syncStateListener.onSyncSuccess();
                }
            });
        }
    }

    private synchronized void notifySyncFail() {
        for(final BookmarkSyncCallback syncStateListener : mListeners) {
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    syncStateListener.onSyncFailed();
                }
            });
        }
    }

    /**
     * Registering the same listener twice has no effect. Unregistering one that is absent is a
     * no-op.
     */
    public synchronized void registerSyncStateListener(BookmarkSyncCallback listener) {
        if(!mListeners.contains(listener)) {
            this.mListeners.add(listener);
        }
    }

    public synchronized void unregisterSyncStateListener(BookmarkSyncCallback listener) {
        this.mListeners.remove(listener);
    }

    @Override
    public void push() {
        if(!AccountUtils.isSignedIn(mAppContext)) {
            return;
        }

        Runnable pushRunnable = new Runnable() {
            @Override
            public void run() {

                try {
                    mBookmarkSyncModel.push();
                } catch (SyncException e) {
                    LogUtil.e("BookmarkSyncManager", e.toString());
                    return;
                }

            }
        };
        if(Looper.myLooper() == mHandler.getLooper()) {
            pushRunnable.run();
        } else {
            mHandler.post(pushRunnable);
        }
    }

    /**
     * Holder idiom: the singleton is built on the first getInstance call, and class initialisation
     * makes that thread-safe.
     */
    private static final class Holder{
        private static final BookmarkSyncManager sInstance = new BookmarkSyncManager();
    }

    private boolean isCallerSyncAdapter(Uri uri) {
        return uri.getBooleanQueryParameter("caller_is_syncadapter", false);
    }

    public boolean isInvalidateDirty(Uri uri) {
        return uri.getBooleanQueryParameter("is_invalidate_dirty", false);
    }
}
