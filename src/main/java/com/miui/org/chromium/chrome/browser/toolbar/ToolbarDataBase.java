/*
 * Empty base class with no fields or methods, extended by ToolbarDataModel.
 */
package com.miui.org.chromium.chrome.browser.toolbar;

public class ToolbarDataBase {
}
