/*
 * Hooks a WebViewController user can supply. shouldOverrideUrl returns true when the callback has
 * taken the URL over itself.
 */
package miui.globalbrowser.common_business.enhancewebview;

import android.os.Message;
import android.webkit.WebView;

public interface WebViewCallback {
    boolean shouldOverrideUrl(WebView view, String url);
    boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg);
    void onPageReady(WebView view);
    void onPageClosed(WebView view);

}
