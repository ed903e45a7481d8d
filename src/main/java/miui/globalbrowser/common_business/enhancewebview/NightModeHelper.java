/*
 * Injects a night-mode script into a WebView to switch the mode on or off. The script is built
 * once per process by putting the CSS asset in place of the "replace_me_by_css" marker in the JS
 * asset. It is cached in static fields, then evaluated with a trailing nightMode() or
 * disableNightMode() call.
 */
package miui.globalbrowser.common_business.enhancewebview;

import android.text.TextUtils;
import android.webkit.WebView;

import miui.globalbrowser.common.util.AssetUtils;
import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.JavaScriptUtils;

public class NightModeHelper {
    private static String nightModeScript;
    private static boolean scriptBuilt;

    public static void enableNightMode(final WebView webView) {
        if (webView == null) return;
        if (!scriptBuilt) {
            String js = readAsset("javascript/night_mode.js");
            String css = readAsset("javascript/night_mode.css");

            css.replaceAll("/*[a-zA-Z0-9]*/", "");
            nightModeScript = js.replaceFirst("replace_me_by_css", css);

            // An empty result leaves scriptBuilt false, so the next call reads both assets again.
            if (TextUtils.isEmpty(nightModeScript)) {
                return;
            }
            scriptBuilt = true;
        }

        JavaScriptUtils.executeJSCode(webView, nightModeScript + " nightMode();");
    }

    public static void disableNightMode(final WebView webView) {
        if (webView == null) {
            return;
        }
        // Until a script has been built this does nothing.
        if (!TextUtils.isEmpty(nightModeScript)) {
            JavaScriptUtils.executeJSCode(webView, nightModeScript + " disableNightMode();");
        }
    }

    private static String readAsset(String path) {
        return AssetUtils.readText(GlobalContext.getContext(), path);
    }
}
