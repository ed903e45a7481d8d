/*
 * Reacts to each change of the system clipboard's primary clip. It reads the first item's text
 * through the monitor, and only when that text is non-empty does it pass it on: first to every
 * registered clipboard-content observer, then as a link check queued on BackgroundHandler that may
 * end in a notification.
 */
package com.miui.org.chromium.chrome.browser;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import miui.globalbrowser.common.threadpool.BackgroundHandler;
import miui.globalbrowser.common_business.transaction.Interface.IClipboardContentChanged;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;

class ClipChangedListener implements ClipboardManager.OnPrimaryClipChangedListener {
    final ClipboardMonitor monitor;
    final Context context;

    ClipChangedListener(ClipboardMonitor monitor, Context context) {
        this.monitor = monitor;
        this.context = context;
    }

    @Override
    public void onPrimaryClipChanged() {
        String clipText = monitor.getClipboardText();

        if (!TextUtils.isEmpty(clipText)) {
            ObserverManager.getCallBackInterface(IClipboardContentChanged.class).onClipboardContentChanged(clipText);
            // The link check reads remote config, stored prefs and install time, so it runs inside
            // LinkCheckTask rather than in this callback.
            BackgroundHandler.execute(new LinkCheckTask(ClipChangedListener.this, clipText));
        }
    }
}
