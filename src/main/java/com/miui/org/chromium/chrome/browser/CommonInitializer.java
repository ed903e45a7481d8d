/*
 * Static-only set-up: one init call runs the language utilities first, then the device utilities
 * with the given context. The private constructor keeps the class from being instantiated.
 */
package com.miui.org.chromium.chrome.browser;

import android.content.Context;

import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common_business.utils.DeviceUtils;

/**
 * Start-up work every process of the browser does, before anything reads the language or device
 * details.
 */
public class CommonInitializer {
    private CommonInitializer() {
    }

    public static void init(Context context) {
        LanguageUtil.initialize();
        DeviceUtils.initialize(context);
    }
}
