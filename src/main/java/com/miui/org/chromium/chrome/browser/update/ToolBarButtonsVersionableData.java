package com.miui.org.chromium.chrome.browser.update;

import miui.globalbrowser.common_business.provider.BasicVersionableData;

/**
 * The bottom bar's button data ("bottom_bar" in the update reports). No data of this kind is
 * updated by this version of the app; the type only names it in HomePageDataUpdator's report.
 */
public abstract class ToolBarButtonsVersionableData extends BasicVersionableData {
}
