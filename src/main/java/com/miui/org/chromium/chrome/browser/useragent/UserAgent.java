/*
 * Supplies user-agent strings: getUserAgent picks one fixed string by testing device flags, and
 * getDefaultUserAgent returns a single Mozilla-style string that ignores the device. The flags are
 * tested in an if-else chain, so the first true flag decides and later ones are never read. A
 * device matching no flag gets the fallback string at the end.
 */
package com.miui.org.chromium.chrome.browser.useragent;

import miui.globalbrowser.common.system.DeviceFlags;

public class UserAgent {
    public static String getUserAgent() {
		// If more than one flag is set, the earliest test wins; e.g. isHongmiThreeLte is checked
		// before isHongmiThree and isHongmiTwoxLc before isHongmiTwoX, so moving a test changes
		// which string such a device gets.
		if (DeviceFlags.isHongmiThreeX) {
			return "Acme_2014911_TD-LTE/V1 Linux/3.10.28 Android/4.4.4 Release/2.2.2015 Browser/AppleWebKit537.36 Mobile Safari/537.36 System/Android 4.4.4 Acme/AcmeSurf/2.0.1";
		} else if (DeviceFlags.isHongmiTwoxLc) {
			return "Acme_2014502_TD-LTE/V1 Linux/3.10.0 Android/4.4.4 Release/12.12.2014 Browser/AppleWebKit537.36 Chrome/30.0.0.0 Mobile Safari/537.36 System/Android 4.4.4 Acme/AcmeSurf/2.0.1";
		} else if (DeviceFlags.isHongmiTwoSTddlteLc) {
			return "Acme_2014502_TD-LTE/V1 Linux/3.10.0 Android/4.4 Release/04.07.2014 Browser/AppleWebKit537.36 Chrome/30.0.0.0 Mobile Safari/537.36 System/Android 4.4 Acme/AcmeSurf/1.0";
		} else if (DeviceFlags.isHongmiTwoS) {
			return "Acme_2014011_TD/V1 Linux/3.4.5 Android/4.2.2 Release/02.18.2014 Browser/AppleWebKit534.30 Mobile Safari/534.30 Acme/AcmeSurf/1.0";
		} else if (DeviceFlags.isHongmiThreeLte) {
			return "Acme_2014022_TD-LTE/V1 Linux/3.4.67 Android/4.4.2 Release/04.07.2014 Browser/AppleWebKit537.36 Chrome/30.0.0.0 Mobile Safari/537.36 System/Android 4.4.2 Acme/AcmeSurf/1.0";
		} else if (DeviceFlags.isHongmiThree) {
			// Unlike the other strings, this one ends with a space, and that space is part of the
			// returned value.
			return "Acme_2013122_TD/V1 Linux/3.4.5 Android/4.2.2 Release/03.11.2013 Browser/AppleWebKit534.30 Mobile Safari/534.30 MBBMS/2.2 System/Android 4.2.2 Acme/AcmeSurf/1.0 ";
		} else if (DeviceFlags.isHongmiTwoX) {
			return "Acme_2014112_TD-LTE/V1 Linux/3.10.28 Android/4.4.4 Release/11.11.2014 Browser/AppleWebKit537.36 Mobile Safari/537.36 System/Android 4.4.4 Acme/AcmeSurf/2.0.1";
		} else if (DeviceFlags.isMiThree) {
			return "Acme_2013061_TD/V1 Linux/3.4.5 Android/4.2.1 Release/09.18.2013 Browser/AppleWebKit534.30 Mobile Safari/534.30 MBBMS/2.2 System/Android 4.2.1 Acme/AcmeSurf/1.0";
		} else if (DeviceFlags.isMiFour) {
			return "Acme_2014216_TD-LTE/V1 Linux/3.4.0 Android/4.4.4 Release/20.10.2014 Browser/AppleWebKit537.36 Mobile Safari/537.36 System/Android 4.4.4 Acme/AcmeSurf/2.0.1";
		} else if (DeviceFlags.isMiFive) {
			return "Acme_2014618_TD-LTE/V1 Linux/3.4.0 Android/4.4.4 Release/10.2.2014 Browser/AppleWebKit537.36 Mobile Safari/537.36 System/Android 4.4.4 Acme/AcmeSurf/2.0.1";
		} //Default
		// Returned when every flag above is false.
		return "Acme_2013022_TD/V1 Linux/3.4.5 Android/4.2.1 Release/03.11.2013 Browser/AppleWebKit534.30 Mobile Safari/534.30 MBBMS/2.2 System/Android 4.2.1 Acme/AcmeSurf/1.0";
    }

    /**
     * Takes no device input and uses the Mozilla/5.0 layout instead of the per-device format
     * returned by getUserAgent.
     */
    public static String getDefaultUserAgent(){
        return "Mozilla/5.0 (Linux; U; Android 4.4.4) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36 Acme/AcmeSurf/2.1.1";
    }

}
