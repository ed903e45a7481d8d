package com.miui.org.chromium.chrome.browser;

/**
 * Addresses of the home page's tabs: "mi-native://newtab/?tabIdx=N" opens the home page on its
 * tab N (2 is the default one).
 */
public class HomeTabUtils {
    private static final String HOME_TAB_URL = "mi-native://newtab/?tabIdx=";

    private HomeTabUtils() {
    }

    public static String getTabUrl(int index) {
        return HOME_TAB_URL + index;
    }
}
