package com.miui.org.chromium.chrome.browser;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the app store's download-request service, which a market link may ask to start
 * downloading an app (startDownload=true) once the store has opened. The store's service can't be
 * had here: each request (appId, package id, referrer) is kept, in order, and nothing is
 * downloaded.
 */
public class DownloadStarter {
    private static final List<String[]> requests = Collections.synchronizedList(new ArrayList<String[]>());

    public static void start(Context context, String appId, String id, String ref) {
        requests.add(new String[]{appId, id, ref});
    }

    /**
     * The requests made so far, oldest first: each {appId, id, ref}.
     */
    public static List<String[]> getRequests() {
        return new ArrayList<>(requests);
    }
}
