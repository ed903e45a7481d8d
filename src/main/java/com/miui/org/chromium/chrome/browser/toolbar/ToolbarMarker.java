/*
 * Empty interface that declares no members for implementers.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

public interface ToolbarMarker { }
