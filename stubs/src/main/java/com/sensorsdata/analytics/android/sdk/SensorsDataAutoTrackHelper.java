package com.sensorsdata.analytics.android.sdk;

import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the SensorsData Analytics SDK's click tracking: sends nothing.
 */
public class SensorsDataAutoTrackHelper {

    /**
     * Tracks nothing, while the SDK records a click event for the view.
     */
    public static void trackViewOnClick(View view) {
    }

    public static void trackDialog(DialogInterface dialog, int which) {
    }
}
