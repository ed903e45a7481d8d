package com.sensorsdata.analytics.android.sdk;

import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SensorsData Analytics SDK's click tracking: keeps a note of each click handed
 * to it.
 */
public class SensorsDataAutoTrackHelper {
    private static final List<String> CLICKS = new ArrayList<>();

    public static synchronized void trackViewOnClick(View view) {
        CLICKS.add("view:" + (view == null ? "null" : String.valueOf(view.getId())));
    }

    public static synchronized void trackDialog(DialogInterface dialog, int which) {
        CLICKS.add("dialog:" + which);
    }

    public static synchronized List<String> getTrackedClicks() {
        return new ArrayList<>(CLICKS);
    }
}
