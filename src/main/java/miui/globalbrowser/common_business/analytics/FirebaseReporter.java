/*
 * Sends the app's analytics events to Firebase Analytics. init initialises the Firebase app,
 * enables messaging auto-init and records user properties for platform, system build, region,
 * language, connectivity, sync switches and the experience-improve setting. report drops events
 * while analytics is switched off; otherwise it posts logEvent to the IO thread. There, whitespace
 * is stripped from the event name and each key, & becomes _, and every value is written to a
 * Bundle according to its runtime type.
 */
package miui.globalbrowser.common_business.analytics;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common_business.intent.IoThreadHelper;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.common_business.provider.KvPrefs;

public class FirebaseReporter {

    public static void propertyFireBase() {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics
                .getInstance(AppInfo.getAppContext());
        firebaseAnalytics.setUserProperty("platform", "AndroidApp");
        firebaseAnalytics.setUserProperty("miui_version", Build.VERSION.INCREMENTAL);
        firebaseAnalytics.setUserProperty("miui_region", formatRegion(AppConstants.region));
        firebaseAnalytics.setUserProperty("system_language", AppConstants.language);
        firebaseAnalytics.setUserProperty("internet_status",
                NetworkUtil.hasNetwork(AppInfo.getAppContext()) ? "1" : "0");
        firebaseAnalytics.setUserProperty("bookmark_sync",
                KvPrefs.isSwitchSyncBookmark() ? "1" : "0");
        firebaseAnalytics.setUserProperty("history_sync",
                KvPrefs.isSwitchSyncHistory() ? "1" : "0");
        firebaseAnalytics.setUserProperty("experience_improve",
                NightModeManager.getInstance().isExperienceImproveEnabled() ? "1" : "0");
    }

    /**
     * Null or empty input is returned unchanged; otherwise the region is upper-cased, so "in"
     * becomes "IN".
     */
    private static String formatRegion(String str) {
        if (!TextUtils.isEmpty(str)) {
            return str.toUpperCase();
        }
        return str;
    }

    public static void init() {
        FirebaseApp.initializeApp(AppInfo.getAppContext());

        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

        // The properties are set once at this point, so internet_status reflects connectivity at
        // init time and nothing in this class refreshes it.
        propertyFireBase();
    }

    private static void putEventParam(AnalyticsEvent event, Bundle bundle, String key, Object value) {
        if (bundle == null || TextUtils.isEmpty(key)
                || value == null) {
            return;
        }
        // Because \s* also matches the empty string, replaceAll deletes every run of whitespace,
        // while the empty matches add nothing. For example, key "page op&x" becomes "pageop_x".
        String regex = "\\s*|\t|\r|\n";
        Pattern p = Pattern.compile(regex);
        String name = p.matcher(key).replaceAll("").replaceAll("&", "_");
        // Integers are stored as strings with the raw region prepended, not the upper-cased one:
        // region "in" and value 5 give "r:in|value:5".
        if (value instanceof Integer) {
            bundle.putString(name, "r:" + AppConstants.region + "|" + ("value:" + value));
        } else if (value instanceof Long) {
            bundle.putLong(name, (Long) value);
        } else if (value instanceof String) {
            Pattern p2 = Pattern.compile(regex);
            Matcher m = p2.matcher((String) value);
            bundle.putString(name, "r:" + AppConstants.region + "|" + m.replaceAll(""));
        } else if (value instanceof Float) {
            bundle.putFloat(name, (Float) value);
        } else if (value instanceof Double) {
            bundle.putDouble(name, (Double) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(name, (Boolean) value);
        } else if (value instanceof Character) {
            // Any other value type is not written to the bundle. Events built through Analytics
            // carry only String values, so they always take the String branch.
            bundle.putChar(name, (Character) value);
        }
    }

    private static void logEvent(AnalyticsEvent event) {
        // A null event or an empty event name is dropped without logging.
        if ((event != null) && !TextUtils.isEmpty(event.getEventName())) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(AppInfo.getAppContext());
            Bundle bundle = new Bundle();
            Map<String, Object> params = event.getParams();
            String regex = "\\s*|\t|\r|\n";
            Pattern p = Pattern.compile(regex);
            String eventName = p.matcher(event.getEventName()).replaceAll("")
                    .replaceAll("&", "_");
            Set<String> keySet = params.keySet();
            // Keys that differ only in whitespace end up with the same bundle name, so the one
            // written later in iteration order replaces the other.
            for (String key : keySet) {
                if (!TextUtils.isEmpty(key))
                    putEventParam(event, bundle, key, params.get(key));
            }
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    public static void report(final AnalyticsEvent event) {
        // The switch is read on the caller's thread when report is called, not when the posted
        // task runs.
        if (NightModeManager.getInstance().isAnalyticsDisabled()) {
            return;
        }
        IoThreadHelper.postToIoThread(new Runnable() {
            @Override
            public void run() {
                logEvent(event);
            }
        });
    }
}
