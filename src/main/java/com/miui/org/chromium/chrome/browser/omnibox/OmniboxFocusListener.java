/*
 * A one-method callback that lets other parts react to the address bar's focus, with true on gain.
 */
package com.miui.org.chromium.chrome.browser.omnibox;

/**
 * Told when the address bar gains or loses focus.
 */
public interface OmniboxFocusListener {
    void onFocusChanged(boolean hasFocus);
}
