package com.sensorsdata.analytics.android.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in for the SensorsData Analytics SDK (com.sensorsdata.analytics.android:SensorsAnalyticsSDK):
 * sends nothing.
 */
public class SensorsDataAPI {
    public enum DebugMode {
        DEBUG_OFF,
        DEBUG_ONLY,
        DEBUG_AND_TRACK
    }

    public enum AutoTrackEventType {
        APP_START,
        APP_END,
        APP_CLICK,
        APP_VIEW_SCREEN
    }


    private static SensorsDataAPI instance;

    /**
     * The context, server address and debug mode are all ignored here, while the SDK sets its
     * instance up from them.
     */
    public static synchronized SensorsDataAPI sharedInstance(Context context, String serverUrl, DebugMode debugMode) {
        return sharedInstance();
    }

    public static synchronized SensorsDataAPI sharedInstance(Context context) {
        return sharedInstance();
    }

    public static synchronized SensorsDataAPI sharedInstance() {
        if (instance == null) {
            instance = new SensorsDataAPI();
        }
        return instance;
    }

    public void trackAppCrash() {
    }

    public synchronized void identify(String distinctId) {
    }

    public void enableTrackScreenOrientation(boolean enable) {
    }

    public void setFlushNetworkPolicy(int networkType) {
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
    }

    public synchronized void profileSet(JSONObject properties) {
    }

    public synchronized void enableAutoTrack(List<AutoTrackEventType> eventTypeList) {
    }

    public synchronized void track(String eventName, JSONObject properties) {
    }

    public synchronized void login(String loginId) {
    }
}
