/*
 * Starts Android's speech recogniser for an address-bar host. isSupported asks the package manager
 * whether any activity handles ACTION_RECOGNIZE_SPEECH. startVoiceRecognition checks the host's
 * voice setting and gets an Activity from the host's container view. It then repeats the
 * recogniser check and launches the recogniser for a result, under a request code the caller later
 * matches.
 */
package com.miui.org.chromium.chrome.browser.omnibox;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.RecognizerIntent;

import com.miui.org.chromium.ui.base.WindowAndroid;

import java.util.List;

/**
 * Voice search for the address bar: whether the device has a speech recogniser, and starting it
 * for the host's activity.
 */
public class DeviceUtils {

    /**
     * The address bar that asks for voice search.
     */
    public interface Host {
        boolean isVoiceEnabled();

        android.view.View getContainerView();

        WindowAndroid getWindowAndroid();
    }

    /**
     * Told through ObserverManager when the bar's window comes to the front and when the bar's
     * focus changes.
     */
    public interface Listener {
        void onWindowShown();

        void onFocusChanged(boolean focused);
    }

    /**
     * The voice setting is read on each start, so a change to the host's setting applies at once.
     */
    private final Host host;

    public DeviceUtils(Host host) {
        this.host = host;
    }

    /**
     * True when an activity on the device answers the speech recogniser's intent.
     */
    public static boolean isSupported(Activity activity) {
        if (activity == null) {
            return false;
        }
        PackageManager pm = activity.getPackageManager();
        List<?> activities = pm.queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        return activities != null && !activities.isEmpty();
    }

    /**
     * Starts the speech recogniser for a result under requestCode. Does nothing while the host has
     * voice search off, or when the host is not in an activity that has a recogniser.
     */
    public boolean startVoiceRecognition(int requestCode) {
        if (!host.isVoiceEnabled()) {
            return false;
        }
        Context context = host.getContainerView().getContext();
        // The view's context must be the Activity itself; a wrapped context fails this check, and
        // voice search is not started.
        if (!(context instanceof Activity) || !isSupported((Activity) context)) {
            return false;
        }
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Asks for the web-search language model and names this package as the caller.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        try {
            ((Activity) context).startActivityForResult(intent, requestCode);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
