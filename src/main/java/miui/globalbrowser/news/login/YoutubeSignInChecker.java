/*
 * Decides from the WebView cookie store whether a YouTube session exists; both login activities
 * use it to judge sign-in and sign-out.
 */
package miui.globalbrowser.news.login;

import android.text.TextUtils;
import android.webkit.CookieManager;

import miui.globalbrowser.common_business.constants.ApiUrls;

public final class YoutubeSignInChecker {

    // Signed in when the YouTube cookies contain a SID entry.
    public static boolean hasSidCookie() {
        String cookies = CookieManager.getInstance().getCookie(ApiUrls.youtubeUrl);
        if (TextUtils.isEmpty(cookies)) {
            return false;
        } else {
            String[] arr = cookies.split(";");
            for (String t: arr) {
                // Trimming drops the space after each ';', and the "SID=" prefix leaves out names
                // like HSID or SSID.
                String key = t.trim();
                if (key.startsWith("SID=")) {
                    return true;
                }
            }
            return false;
        }
    }
}
