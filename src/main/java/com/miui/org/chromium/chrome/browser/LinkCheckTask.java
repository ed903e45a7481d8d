/*
 * Carries the copied text and its listener so that the monitor's link-notification checks run
 * wherever BackgroundHandler executes this Runnable.
 */
package com.miui.org.chromium.chrome.browser;

class LinkCheckTask implements Runnable {
    final ClipChangedListener listener;
    final String text;

    LinkCheckTask(ClipChangedListener listener, String text) {
        this.listener = listener;
        this.text = text;
    }

    @Override
    public void run() {
        listener.monitor.showLinkNotification(listener.context, text);
    }
}
