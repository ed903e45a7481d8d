package com.miui.org.chromium.chrome.browser;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import miui.globalbrowser.common.executor.BackgroundExecutor;
import miui.globalbrowser.common_business.observer.listeners.NightModeListener;
import miui.globalbrowser.common_business.observer.registry.ListenerRegistry;

class ClipChangedListener implements ClipboardManager.OnPrimaryClipChangedListener {
    final ClipboardMonitor monitor;
    final Context context;

    ClipChangedListener(ClipboardMonitor monitor, Context context) {
        this.monitor = monitor;
        this.context = context;
    }

    /**
     * Null or empty text is ignored, so neither listeners nor the link check see it.
     */
    @Override
    public void onPrimaryClipChanged() {
        String clipText = monitor.getClipboardText();

        if (!TextUtils.isEmpty(clipText)) {
            ListenerRegistry.get(NightModeListener.class).onClipboardTextChanged(clipText);
            // The link check reads config and prefs, so it runs on the background executor rather
            // than in this callback.
            BackgroundExecutor.execute(new LinkCheckTask(ClipChangedListener.this, clipText));
        }
    }
}
