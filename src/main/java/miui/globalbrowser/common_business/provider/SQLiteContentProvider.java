/*
 * Base ContentProvider that runs each subclass write inside a SQLite transaction and sends change
 * notifications after the transaction ends. Subclasses supply the helper and the insertImpl,
 * updateImpl and deleteImpl bodies, and record changed URIs with addPendingUri. notifyChanges then
 * drains that set through ContentResolver.notifyChange. insert, update and delete open their own
 * transaction unless the current thread is inside applyBatch. In that case they join the batch's
 * transaction and leave notification to applyBatch. The db field is shared across calls and is
 * reassigned from the helper at the start of each write path.
 */
package miui.globalbrowser.common_business.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import miui.globalbrowser.common.util.ExceptionReporter;

public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Protected so subclasses can reach the database opened by the current write path. It is
     * overwritten by every write entry point.
     */
    protected SQLiteDatabase db;
    private SQLiteOpenHelper dbHelper;
    /**
     * URIs collected between notifications. It is created in onCreate and guarded by synchronizing
     * on the set itself.
     */
    private Set<Uri> pendingUris;

    public abstract SQLiteOpenHelper createDbHelper(Context context);

    public abstract int deleteImpl(Uri uri, String selection, String[] selectionArgs, boolean deferNotify);

    public abstract Uri insertImpl(Uri uri, ContentValues contentValues, boolean deferNotify);

    public abstract int updateImpl(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs, boolean deferNotify);

    private enum NotifyTarget {
        BOOKMARK, HISTORY, NOVEL, TABS, VIDEO_INFO, VIDEO_HISTORY, QUICKLINK
    }

    /**
     * Hook with an empty body. notifyChanges calls it for URIs whose authority and path match one
     * of the targets.
     */
    protected void notifyTargetChanged(boolean deferred, NotifyTarget notifyTarget) {
    }

    /**
     * Kept per thread, so a batch running on one thread does not change how writes behave on
     * another. It is null until the thread's first batch, and isInBatch reads null as false.
     */
    private final ThreadLocal<Boolean> inBatch = new ThreadLocal<>();

    private boolean isInBatch() {
        return this.inBatch.get() != null && this.inBatch.get().booleanValue();
    }

    /**
     * The result is passed to the Impl methods and decides how notifyChanges treats pending URIs.
     */
    public boolean shouldDeferNotify(Uri uri) {
        return false;
    }

    protected boolean isDeferredUri(Uri uri) {
        return false;
    }

    /**
     * When true, writes begin in non-exclusive (IMMEDIATE) mode instead of an exclusive
     * transaction.
     */
    protected boolean isTransactionNonExclusive() {
        return false;
    }

    @Override
    public boolean onCreate() {
        this.dbHelper = createDbHelper(getContext());
        this.pendingUris = new HashSet<>();
        return true;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        int size = operations.size();
        ContentProviderResult[] results = new ContentProviderResult[size];
        this.db = this.dbHelper.getWritableDatabase();
        boolean deferredUri = false;
        try {
            beginTransaction();
            this.inBatch.set(true);
            int numOperations = 0;
            int numYieldPoints = 0;
            // The counter resets at each yield-allowed operation. Without yield points, operations
            // 0 to 498 run, but the 500th raises the count to 500 and throws before it is applied.
            for (int i = 0; i < size; i++) {
                // At most 500 operations may run between two yield points
                if (++numOperations >= 500) {
                    throw new OperationApplicationException("Too many content provider operations between yield points. The maximum number of operations per yield point is 500", numYieldPoints);
                }
                ContentProviderOperation operation = operations.get(i);
                // Once any operation's URI asks for deferral, the whole batch is notified as
                // deferred.
                if (!deferredUri && shouldDeferNotify(operation.getUri())) {
                    deferredUri = true;
                }
                // The first operation is never a yield point. A successful yield commits the work
                // done so far and starts a new transaction, so a later failure rolls back only the
                // operations after the last yield. numYieldPoints counts only actual yields and is
                // reported in the exception.
                if (i > 0 && operation.isYieldAllowed()) {
                    if (this.db.yieldIfContendedSafely(4000)) {
                        numYieldPoints++;
                    }
                    numOperations = 0;
                }
                // apply calls back into this provider's insert, update or delete. Those methods
                // see inBatch set and run inside this transaction without notifying.
                results[i] = operation.apply(this, results, i);
            }
            this.db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // The transaction is not marked successful, so endTransaction rolls the batch back.
            // The failure is passed on to the caller.
            e.printStackTrace();
            ExceptionReporter.report(e);
            throw new OperationApplicationException(e.getMessage(), e);
        } finally {
            // inBatch is cleared and pending URIs are notified in finally, so both happen even
            // when the batch threw and was rolled back.
            this.inBatch.set(false);
            endTransaction();
            notifyChanges(deferredUri);
        }
        return results;
    }

    private void beginTransaction() {
        if (isTransactionNonExclusive()) {
            this.db.beginTransactionNonExclusive();
        } else {
            this.db.beginTransaction();
        }
    }

    /**
     * Errors from endTransaction are reported and swallowed, so they never replace an exception
     * already leaving the try block.
     */
    private void endTransaction() {
        try {
            if (this.db != null)
                this.db.endTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            ExceptionReporter.report(e);
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] contentValuesArr) {
        // Every row goes through insertImpl inside one transaction. An SQLiteException rolls back
        // all rows and is swallowed, yet the method still returns the full array length.
        int i2 = 0;
        int length = contentValuesArr.length;
        boolean deferredUri = shouldDeferNotify(uri);
        this.db = this.dbHelper.getWritableDatabase();
        try {
            beginTransaction();
            while (i2 < length) {
                insertImpl(uri, contentValuesArr[i2], deferredUri);
                this.db.yieldIfContendedSafely();
                i2++;
            }
            this.db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            ExceptionReporter.report(e);
        } finally {
            endTransaction();
        }
        notifyChanges(deferredUri);
        return length;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        Uri result = null;
        boolean deferredUri = shouldDeferNotify(uri);
        // Inside a batch the write joins the batch's transaction, and applyBatch sends the
        // notifications. Outside a batch, an SQLiteException is reported and the method returns
        // null.
        if (!isInBatch()) {
            this.db = this.dbHelper.getWritableDatabase();
            try {
                beginTransaction();
                result = insertImpl(uri, contentValues, deferredUri);
                this.db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                e.printStackTrace();
                ExceptionReporter.report(e);
            } finally {
                endTransaction();
            }
            notifyChanges(deferredUri);
        } else {
            result = insertImpl(uri, contentValues, deferredUri);
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int i = 0;
        boolean deferredUri = shouldDeferNotify(uri);
        // Same pattern as insert. A swallowed SQLiteException leaves the count at 0.
        if (!isInBatch()) {
            this.db = this.dbHelper.getWritableDatabase();
            try {
                beginTransaction();
                i = deleteImpl(uri, selection, selectionArgs, deferredUri);
                this.db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                e.printStackTrace();
                ExceptionReporter.report(e);
            } finally {
                endTransaction();
            }
            notifyChanges(deferredUri);
        } else {
            i = deleteImpl(uri, selection, selectionArgs, deferredUri);
        }
        return i;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int i = 0;
        boolean deferredUri = shouldDeferNotify(uri);
        // Same pattern as insert. A swallowed SQLiteException leaves the count at 0.
        if (!isInBatch()) {
            this.db = this.dbHelper.getWritableDatabase();
            try {
                beginTransaction();
                i = updateImpl(uri, contentValues, selection, selectionArgs, deferredUri);
                this.db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                e.printStackTrace();
                ExceptionReporter.report(e);
            } finally {
                endTransaction();
            }
            notifyChanges(deferredUri);
        } else {
            i = updateImpl(uri, contentValues, selection, selectionArgs, deferredUri);
        }
        return i;
    }

    protected void notifyChanges(boolean deferredUri) {
        Set<Uri> changed;
        // The set is copied and cleared under the lock, and notifications go out afterward. This
        // way addPendingUri on other threads never waits on resolver calls, and URIs added in the
        // meantime wait for the next drain.
        synchronized (this.pendingUris) {
            changed = new HashSet<>(this.pendingUris);
            this.pendingUris.clear();
        }
        ContentResolver resolver = getContext().getContentResolver();
        for (Uri u : changed) {
            boolean currentDeferred = false;
            // The third notifyChange argument is syncToNetwork. It is true only when the write
            // itself was not deferred and the subclass marks this URI as deferred. For example,
            // deferredUri false and isDeferredUri true gives notifyChange(u, null, true).
            if (!deferredUri && isDeferredUri(u)) {
                currentDeferred = true;
            }
            resolver.notifyChange(u, null, currentDeferred);
            if ("com.miui.browser.mini".equals(u.getAuthority())) {
                List<String> pathSegments = u.getPathSegments();
                // Unlike the other path segments, bookmarks signal their target only when
                // currentDeferred is true.
                if (pathSegments.contains("bookmarks")) {
                    if (currentDeferred) {
                        notifyTargetChanged(deferredUri, NotifyTarget.BOOKMARK);
                    }
                } else if (pathSegments.contains("history")) {
                    notifyTargetChanged(deferredUri, NotifyTarget.HISTORY);
                } else if (pathSegments.contains("bookshelf")) {
                    notifyTargetChanged(deferredUri, NotifyTarget.NOVEL);
                } else if (pathSegments.contains("video_info")) {
                    notifyTargetChanged(deferredUri, NotifyTarget.VIDEO_INFO);
                } else if (pathSegments.contains("video_history")) {
                    notifyTargetChanged(deferredUri, NotifyTarget.VIDEO_HISTORY);
                }
            } else if ("miui.globalbrowser.homepage.provider.quicklinks".equals(u.getAuthority())) {
                notifyTargetChanged(deferredUri, NotifyTarget.QUICKLINK);
            }
        }
    }

    protected void addPendingUri(Uri uri) {
        synchronized (this.pendingUris) {
            this.pendingUris.add(uri);
        }
    }

}
