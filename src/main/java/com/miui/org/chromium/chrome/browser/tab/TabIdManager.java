/*
 * Hands out tab ids from one process-wide counter that is kept across restarts in default shared
 * preferences. allocateId either takes a fresh id (-1) or accepts a given one, and in both cases
 * pushes the stored next id past it, so later fresh ids do not collide with restored ones.
 */
package com.miui.org.chromium.chrome.browser.tab;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicInteger;

import core.base.app.activity.lifecycle.AppContextHolder;

public class TabIdManager {

    private static final String NEXT_ID_PREF = "com.miui.org.chromium.chrome.browser.tab.TabIdManager.NEXT_ID";

    private static final Object instanceLock = new Object();

    private static TabIdManager instance;

    private final AtomicInteger nextId = new AtomicInteger();

    private final Context context;

    private TabIdManager(Context context) {
        this.context = context;
        int next = PreferenceManager.getDefaultSharedPreferences(context).getInt(NEXT_ID_PREF, 0);
        nextId.set(next);
    }

    public static TabIdManager getInstance() {
        return getOrCreate(AppContextHolder.getAppContext());
    }

    static TabIdManager getOrCreate(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new TabIdManager(context);
            }
        }
        return instance;
    }

    private void persistNextId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(NEXT_ID_PREF, nextId.get());
        editor.apply();
    }

    /**
     * Example: with next at 5, allocateId(-1) returns 5 and next becomes 6; then allocateId(9)
     * returns 9 and next becomes 10.
     */
    public final int allocateId(int id) {
        // -1 asks for a fresh id
        if (id == -1) {
            id = nextId.getAndIncrement();
        }
        ensureNextIdAtLeast(id + 1);

        return id;
    }

    /**
     * Raises next to minimum but never lowers it; a difference of zero still writes the value to
     * preferences.
     */
    public final void ensureNextIdAtLeast(int minimum) {
        int currentNextId = nextId.get();
        int difference = minimum - currentNextId;
        if (difference < 0) {
            return;
        }
        nextId.addAndGet(difference);
        persistNextId();
    }
}
