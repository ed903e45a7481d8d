/*
 * Declares a single no-argument callback, onChanged, for implementers to receive notifications.
 */
package com.miui.org.chromium.chrome.browser.adblock;

public interface IAdblockConfigChanged {
    void onChanged();
}
