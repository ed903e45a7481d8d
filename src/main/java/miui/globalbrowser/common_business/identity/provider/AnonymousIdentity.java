/*
 * Keeps a random UUID as an anonymous id in the "browser_anonymous_id" preferences, with the time
 * of the last fetch. fetch first copies, once, any id left in the "mistat" preferences. It then
 * reuses the stored id unless that id is empty or at least 90 days old by the stored timestamp,
 * rewrites the timestamp and posts the id to the UI thread. Writes use commit(), so fetch and
 * reset block on disk.
 */
package miui.globalbrowser.common_business.identity.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.threadpool.BackgroundHandler;
import miui.globalbrowser.common_business.identity.Identity;
import miui.globalbrowser.common_business.identity.IdentityHelper;
import miui.globalbrowser.common_business.identity.IdentitySource;

public class AnonymousIdentity implements IdentitySource, Identity {
    public static final AnonymousIdentity INSTANCE = new AnonymousIdentity();

    private static final String ANONYMOUS_ID_KEY = "anonymous_id";

    private static final String MISTAT_TIMESTAMP_KEY = "aigt";

    private static final String BROWSER_PREFS_IDENTITY = "browser_anonymous_id";
    private static final String MISTAT_PREFS_NAME = "mistat";

    private static final String OLD_DATA_HANDLED_KEY = "old_data_handled";
    private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;

    /**
     * 90 × 86,400,000 ms = 7,776,000,000 ms.
     */
    private static final long VALIDITY_MS = 90 * ONE_DAY_MS;


    private String anonymousId = "";

    private AnonymousIdentity() {
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    private void commitEditor(SharedPreferences.Editor prefs) {
        // commit() writes synchronously and reports failure, which is only logged. For example, if
        // markOldDataHandled fails to commit, migration runs again on the next fetch.
        boolean committed = prefs.commit();
        if (!committed) {
            Log.d("UUID", "commit failed");
        }
    }

    private String readAnonymousId(Context context, String prefsName) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return sp.getString(ANONYMOUS_ID_KEY, "");
    }

    private long readTimestamp(Context context, String prefsName) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return sp.getLong(MISTAT_TIMESTAMP_KEY, 0);
    }

    private void migrateOldData(Context context) {
        String oldAnonymousId = readAnonymousId(context, MISTAT_PREFS_NAME);
        long oldTimeSt = readTimestamp(context, MISTAT_PREFS_NAME);

        // Without an old id nothing is copied, but the flag is still set, so migration happens at
        // most once as long as that write commits.
        if (!TextUtils.isEmpty(oldAnonymousId)) {
            saveAnonymousId(context, oldAnonymousId);
            saveTimestamp(context, oldTimeSt);
        }
        markOldDataHandled(context);
    }

    private boolean isOldDataHandled(Context context) {
        SharedPreferences sp = context.getSharedPreferences(BROWSER_PREFS_IDENTITY,
                Context.MODE_PRIVATE);
        return sp.getBoolean(OLD_DATA_HANDLED_KEY, false);
    }

    private void saveAnonymousId(Context context, String anonymousId) {
        SharedPreferences.Editor prefs =
                context.getSharedPreferences(BROWSER_PREFS_IDENTITY, Context.MODE_PRIVATE).edit();
        prefs.putString(ANONYMOUS_ID_KEY, anonymousId);
        commitEditor(prefs);
    }

    private void saveTimestamp(Context context, long timestamp) {
        SharedPreferences.Editor prefs =
                context.getSharedPreferences(BROWSER_PREFS_IDENTITY, Context.MODE_PRIVATE).edit();
        prefs.putLong(MISTAT_TIMESTAMP_KEY, timestamp);
        commitEditor(prefs);
    }

    private void markOldDataHandled(Context context) {
        SharedPreferences.Editor prefs =
                context.getSharedPreferences(BROWSER_PREFS_IDENTITY, Context.MODE_PRIVATE).edit();
        prefs.putBoolean(OLD_DATA_HANDLED_KEY, true);
        commitEditor(prefs);
    }


    @Override
    public void reset(Runnable succ, Runnable fail) {

        Context context = AppInfo.getAppContext();
        SharedPreferences.Editor prefs =
                context.getSharedPreferences(BROWSER_PREFS_IDENTITY, Context.MODE_PRIVATE).edit();
        // Only the id is removed and the timestamp stays, but the empty id alone makes the next
        // fetch create a new UUID.
        prefs.remove(ANONYMOUS_ID_KEY);
        commitEditor(prefs);
        anonymousId = "";
        postToMain(succ);
    }

    @Override
    public void resetAndFetch(Runnable succ, Runnable fail) {
        // Order: reset clears the id on the calling thread. Its success runnable then runs on the
        // UI thread and hands fetch to BackgroundHandler, and fetch posts the new id back to the
        // UI thread.
        reset(() -> BackgroundHandler.execute(() -> fetch(succ, fail)), null);
    }

    @Override
    public void fetch(
            Runnable succ, Runnable fail) {
        Context context = AppInfo.getAppContext();
        String resultId = "";
        long resultTimestamp;

        if (!isOldDataHandled(context)) {
            migrateOldData(context);
        }

        long now = System.currentTimeMillis();
        long timestamp = readTimestamp(context, BROWSER_PREFS_IDENTITY);
        String id = readAnonymousId(context, BROWSER_PREFS_IDENTITY);
        // A missing timestamp reads as 0, so now - 0 far exceeds the limit, and a migrated id
        // without an old timestamp is replaced at once. Otherwise, fetches on day 0 and day 89
        // keep the id, but a next fetch on day 200, 111 days later, creates a new one.
        if (TextUtils.isEmpty(id) || now - timestamp >= VALIDITY_MS) {
            id = UUID.randomUUID().toString();
            saveAnonymousId(context, id);
        }
        resultId = id;
        resultTimestamp = now;
        // Written on every fetch, so the 90 days count from the latest fetch rather than from when
        // the id was created.
        saveTimestamp(context, resultTimestamp);

        // resultId is assigned twice, so it is not effectively final and the lambda needs this
        // copy.
        String finalResultId = resultId;
        postToMain(() -> {
            anonymousId = finalResultId;
            if (succ != null) {
                succ.run();
            }
        });
    }

    @Override
    public String get() {
        return anonymousId;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public void postToMain(Runnable r) {
        IdentityHelper.postToMain(this, r);
    }
}
