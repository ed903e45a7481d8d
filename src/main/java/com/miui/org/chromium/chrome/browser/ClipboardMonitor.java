/*
 * Keeps one process-wide clipboard watcher. start must be called with a Context before
 * getClipboardText is used, because start fetches the ClipboardManager and registers a
 * ClipChangedListener on it. Before that, the manager field is null, and getClipboardText reports
 * the exception and returns null. showLinkNotification shows a notification only if a copied text
 * passes every check in turn: a URL can be extracted, it begins with http, the remote switch is
 * on, the frequency window has passed and the app was installed long enough ago.
 */
package com.miui.org.chromium.chrome.browser;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.miui.org.chromium.chrome.browser.notification.NotificationHelper;

import miui.globalbrowser.common.util.DeviceUtils;
import miui.globalbrowser.common.util.ExceptionReporter;
import miui.globalbrowser.common_business.config.RemoteConfigManager;
import miui.globalbrowser.common_business.intent.UrlUtils;
import miui.globalbrowser.common_business.provider.KvPrefs;

public class ClipboardMonitor {

    private ClipboardManager clipboardManager;
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private volatile static ClipboardMonitor instance;

    public static ClipboardMonitor getInstance() {
        if (instance == null) {
            synchronized (ClipboardMonitor.class) {
                if (instance == null) {
                    instance = new ClipboardMonitor();
                }
            }
        }

        return instance;
    }

    private void initClipboard(Context context) {
        this.clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        this.clipListener = new ClipChangedListener(this, context);
        clipboardManager.addPrimaryClipChangedListener(clipListener);
    }

    final void showLinkNotification(Context context, String text) {
        String url = UrlUtils.extractUrl(text, false);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // This is a plain prefix test, so "http" alone already admits both http and https URLs.
        if (!(url.startsWith("http") || url.startsWith("https"))) {
            return;
        }

        RemoteConfigManager config = RemoteConfigManager.getInstance();
        if (!config.isCopyUrlEnabled()) {
            return;
        }

        long now = System.currentTimeMillis();
        // The -1 default, used when nothing is stored yet, makes now minus last very large, so the
        // first copied link passes the frequency check.
        long lastNotifyTime = KvPrefs.getLongValue("last_send_clipboard_link_notify_time", -1L);
        // The frequency is in hours: with 24, a link copied 23 hours after the stored time is
        // dropped and one copied 25 hours after goes on.
        if ((now - lastNotifyTime) < config.getCopyUrlFrequency() * DateUtils.HOUR_IN_MILLIS) {
            return;
        }

        long installTime = DeviceUtils.getFirstInstallTime(context);
        // An install time below zero counts as unknown and blocks the notification. Otherwise the
        // required age is in days, for example 3 days = 259,200,000 ms.
        boolean installedLongEnough = installTime >= 0 && (now - installTime) >= config.getCopyUrlNewUserDays() * DateUtils.DAY_IN_MILLIS;

        if (installedLongEnough) {
            NotificationHelper.showClipboardNotification(context, url, text);
        }
    }

    /**
     * Returns the first item's text, or null when there is no clip, no item, no or empty text, or
     * any exception, which is reported first.
     */
    public String getClipboardText() {
        String text = null;
        try {
            if (clipboardManager.hasPrimaryClip()) {
                ClipData clip = clipboardManager.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    // getText is null for items that carry only a URI or an intent, and isEmpty
                    // below covers that.
                    CharSequence seq = clip.getItemAt(0).getText();
                    if (!TextUtils.isEmpty(seq)) {
                        text = seq.toString();
                    }
                }
            }
        } catch (Exception e) {
            ExceptionReporter.report(e);
        }
        return text;
    }

    public void start(Context context) {
        initClipboard(context);
    }

}
