package com.xiaomi.mistatistic.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Xiaomi's statistics SDK (MiStat): uploads nothing; it refuses page events before
 * initialize, and gives a random anonymous id kept in preferences.
 */
public class MiStatInterface {

    private static boolean initialized;

    /**
     * Only the flag is set here: the app id, key and channel are ignored, though MiStat identifies
     * the app by them.
     */
    public static synchronized void initialize(Context context, String appId, String appKey, String channel) {
        initialized = true;
    }

    public static void setUploadPolicy(int policy, long interval) {
    }

    public static void enableExceptionCatcher(boolean enable) {
    }

    public static synchronized void recordPageStart(Activity activity, String pageName) throws MiStatException {
        if (!initialized) {
            throw new MiStatException("not initialized");
        }
    }

    public static synchronized void recordPageEnd(Activity activity, String pageName) throws MiStatException {
        if (!initialized) {
            throw new MiStatException("not initialized");
        }
    }

    public static synchronized void recordCountEventAnonymous(String category, String key, Map<String, String> attributes) {
    }

    public static synchronized String getAnonymousID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mistat_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("anonymous_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("anonymous_id", id).apply();
        }
        return id;
    }
}
