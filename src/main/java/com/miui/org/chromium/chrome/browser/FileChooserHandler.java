/*
 * Connects a web page's file input to a picker activity. showChooser stores the page's callback
 * and starts the system chooser as request 4, and the hosting activity must send that request's
 * result to onResult. onResult answers the callback only once; after that finished stays true, so
 * any later result is ignored.
 */
package com.miui.org.chromium.chrome.browser;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

/**
 * Lets the user pick files for a page's file input. The pick runs as activity request 4; the
 * activity hands its result back to {@link #onResult}.
 */
public class FileChooserHandler {
    public static final int REQUEST_CODE = 4;

    private final Activity activity;
    /**
     * Held from showChooser until onResult delivers to it, then dropped.
     */
    private ValueCallback<Uri[]> callback;
    private boolean finished;

    public FileChooserHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the system chooser for what the page accepts. When no app can pick, the page is told
     * that nothing was chosen.
     */
    public void showChooser(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        this.callback = callback;
        Intent intent = Intent.createChooser(params.createIntent(), params.getTitle());
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // Handled as a cancel, so the page's callback still gets its null answer instead of
            // waiting forever.
            onResult(Activity.RESULT_CANCELED, null);
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Gives the page the chosen files (null when the pick was cancelled), once.
     */
    public void onResult(int resultCode, Intent data) {
        if (finished) {
            return;
        }
        finished = true;
        if (callback != null) {
            callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            callback = null;
        }
    }
}
