package com.sensorsdata.analytics.android.sdk;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SensorsData Analytics SDK (com.sensorsdata.analytics.android:SensorsAnalyticsSDK):
 * sends nothing; it keeps the events, profile and identity handed to it, for tests to read.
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

    /** One tracked event: its name and properties. */
    public static class Event {
        public final String name;
        public final JSONObject properties;

        Event(String name, JSONObject properties) {
            this.name = name;
            this.properties = properties;
        }
    }

    private static SensorsDataAPI instance;

    private final List<Event> events = new ArrayList<>();
    private final List<AutoTrackEventType> autoTrackTypes = new ArrayList<>();
    private JSONObject superProperties = new JSONObject();
    private JSONObject profile = new JSONObject();
    private String distinctId;
    private String loginId;
    private String serverUrl;

    public static synchronized SensorsDataAPI sharedInstance(Context context, String serverUrl, DebugMode debugMode) {
        SensorsDataAPI api = sharedInstance();
        api.serverUrl = serverUrl;
        return api;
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
        this.distinctId = distinctId;
    }

    public void enableTrackScreenOrientation(boolean enable) {
    }

    public void setFlushNetworkPolicy(int networkType) {
    }

    public synchronized void registerSuperProperties(JSONObject properties) {
        superProperties = properties;
    }

    public synchronized void profileSet(JSONObject properties) {
        profile = properties;
    }

    public synchronized void enableAutoTrack(List<AutoTrackEventType> eventTypeList) {
        autoTrackTypes.clear();
        autoTrackTypes.addAll(eventTypeList);
    }

    public synchronized void track(String eventName, JSONObject properties) {
        events.add(new Event(eventName, properties));
    }

    public synchronized void login(String loginId) {
        this.loginId = loginId;
    }

    public synchronized List<Event> getTrackedEvents() {
        return new ArrayList<>(events);
    }

    public synchronized JSONObject getSuperProperties() {
        return superProperties;
    }

    public synchronized JSONObject getProfile() {
        return profile;
    }

    public synchronized String getDistinctId() {
        return distinctId;
    }

    public synchronized String getLoginId() {
        return loginId;
    }
}
