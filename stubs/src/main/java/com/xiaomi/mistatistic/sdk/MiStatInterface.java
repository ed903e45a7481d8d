package com.xiaomi.mistatistic.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Xiaomi's statistics SDK (MiStat): uploads nothing; it keeps the page and count
 * events handed to it, for tests to read, and gives a random anonymous id kept in preferences.
 */
public class MiStatInterface {
    /** One recorded event: its kind (page_start, page_end, count), key and attributes. */
    public static class Record {
        public final String kind;
        public final String key;
        public final Map<String, String> attributes;

        Record(String kind, String key, Map<String, String> attributes) {
            this.kind = kind;
            this.key = key;
            this.attributes = attributes;
        }
    }

    private static final List<Record> RECORDS = new ArrayList<>();
    private static boolean initialized;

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
        RECORDS.add(new Record("page_start", pageName, new HashMap<String, String>()));
    }

    public static synchronized void recordPageEnd(Activity activity, String pageName) throws MiStatException {
        if (!initialized) {
            throw new MiStatException("not initialized");
        }
        RECORDS.add(new Record("page_end", pageName, new HashMap<String, String>()));
    }

    public static synchronized void recordCountEventAnonymous(String category, String key, Map<String, String> attributes) {
        RECORDS.add(new Record("count", key, attributes == null ? new HashMap<String, String>() : new HashMap<>(attributes)));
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

    public static synchronized List<Record> getRecords() {
        return new ArrayList<>(RECORDS);
    }
}
