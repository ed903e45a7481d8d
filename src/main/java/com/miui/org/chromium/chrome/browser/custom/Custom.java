/*
 * Supplies fixed user-agent strings: one method returns a single constant, the other picks one
 * string from a chain of DeviceFlags checks. Both are static and build nothing at run time, so
 * callers may use them in any order and always get one of the listed literals.
 */
package com.miui.org.chromium.chrome.browser.custom;

import miui.globalbrowser.common.system.DeviceFlags;

public class Custom {
    private static boolean mIsShowingNetWorkDialog;

    /**
     * Returns the same literal on every call, whatever the device.
     */
    public static String cuCustomUserAgent() {
        return "Mozilla/5.0 (Linux; U; Android 4.4.4) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36 XiaoMi/MiuiBrowser/2.1.1";
    }

    /**
     * Tests the flags from top to bottom and returns the string for the first flag that is set. If
     * a device had two flags true, the earlier branch wins, so reordering the branches changes
     * which string that device gets.
     */
    public static String cmccCustomUserAgent() {
        if (DeviceFlags.isHongmiThreeX) {
            return "Xiaomi_2014911_TD-LTE/V1 Linux/3.10.28 Android/4.4.4 Release/2.2.2015 Browser/AppleWebKit537.36 Mobile Safari/537.36 System/Android 4.4.4 XiaoMi/MiuiBrowser/2.0.1";
        } else if (DeviceFlags.isHongmiTwoxLc) {
            return "Xiaomi_2014502_TD-LTE/V1 Linux/3.10.0 Android/4.4.4 Release/12.12.2014 Browser/AppleWebKit537.36 Chrome/30.0.0.0 Mobile Safari/537.36 System/Android 4.4.4 XiaoMi/MiuiBrowser/2.0.1";
        } else if (DeviceFlags.isHongmiTwoSTddlteLc) {
            return "Xiaomi_2014502_TD-LTE/V1 Linux/3.10.0 Android/4.4 Release/04.07.2014 Browser/AppleWebKit537.36 Chrome/30.0.0.0 Mobile Safari/537.36 System/Android 4.4 XiaoMi/MiuiBrowser/1.0";
        } else if (DeviceFlags.isHongmiTwoS) {
            return "Xiaomi_2014011_TD/V1 Linux/3.4.5 Android/4.2.2 Release/02.18.2014 Browser/AppleWebKit534.30 Mobile Safari/534.30 XiaoMi/MiuiBrowser/1.0";
        } else if (DeviceFlags.isHongmiThreeLte) {
            return "Xiaomi_2014022_TD-LTE/V1 Linux/3.4.67 Android/4.4.2 Release/04.07.2014 Browser/AppleWebKit537.36 Chrome/30.0.0.0 Mobile Safari/537.36 System/Android 4.4.2 XiaoMi/MiuiBrowser/1.0";
        } else if (DeviceFlags.isHongmiThree) {
            return "Xiaomi_2013122_TD/V1 Linux/3.4.5 Android/4.2.2 Release/03.11.2013 Browser/AppleWebKit534.30 Mobile Safari/534.30 MBBMS/2.2 System/Android 4.2.2 XiaoMi/MiuiBrowser/1.0 ";
        }  else if (DeviceFlags.isHongmiTwoX) {
            return "Xiaomi_2014112_TD-LTE/V1 Linux/3.10.28 Android/4.4.4 Release/11.11.2014 Browser/AppleWebKit537.36 Mobile Safari/537.36 System/Android 4.4.4 XiaoMi/MiuiBrowser/2.0.1";
        } else if (DeviceFlags.isMiThree) {
            return "Xiaomi_2013061_TD/V1 Linux/3.4.5 Android/4.2.1 Release/09.18.2013 Browser/AppleWebKit534.30 Mobile Safari/534.30 MBBMS/2.2 System/Android 4.2.1 XiaoMi/MiuiBrowser/1.0";
        } else if (DeviceFlags.isMiFour) {
            return "Xiaomi_2014216_TD-LTE/V1 Linux/3.4.0 Android/4.4.4 Release/20.10.2014 Browser/AppleWebKit537.36 Mobile Safari/537.36 System/Android 4.4.4 XiaoMi/MiuiBrowser/2.0.1";
        } else if (DeviceFlags.isMiFive){
            return "Xiaomi_2014618_TD-LTE/V1 Linux/3.4.0 Android/4.4.4 Release/10.2.2014 Browser/AppleWebKit537.36 Mobile Safari/537.36 System/Android 4.4.4 XiaoMi/MiuiBrowser/2.0.1";
        } else {
            return "Xiaomi_2013022_TD/V1 Linux/3.4.5 Android/4.2.1 Release/03.11.2013 Browser/AppleWebKit534.30 Mobile Safari/534.30 MBBMS/2.2 System/Android 4.2.1 XiaoMi/MiuiBrowser/1.0";
        }
    }
}
