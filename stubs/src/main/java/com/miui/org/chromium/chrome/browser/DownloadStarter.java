package com.miui.org.chromium.chrome.browser;

import android.content.Context;

/**
 * Stand-in for the app store's download-request service, which a market link may ask to start
 * downloading an app (startDownload=true) once the store has opened. The store's service can't be
 * had here: nothing is downloaded.
 */
public class DownloadStarter {

    public static void start(Context context, String appId, String id, String ref) {
    }
}
