/*
 * Empty interface with no methods; ToolbarManager implements it.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

public interface ToolbarHost2 {
}
