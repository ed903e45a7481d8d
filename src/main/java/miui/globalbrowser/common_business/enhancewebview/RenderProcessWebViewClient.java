/*
 * Recovers SafeWebView pages whose renderer died by reloading them, keeping the crash flag and
 * count on the view. Other WebViews get the default WebViewClient behaviour.
 */
package miui.globalbrowser.common_business.enhancewebview;

import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class RenderProcessWebViewClient extends WebViewClient {

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // A new page load clears the gone flag but leaves the crash count unchanged.
        if (view instanceof SafeWebView) {
            ((SafeWebView) view).setRenderProcessGone(false);
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        if (view instanceof SafeWebView) {
            SafeWebView swv = (SafeWebView) view;
            swv.setRenderProcessGone(true);
            swv.incrementRPGoneCount();
            // Reload up to three times before falling back to the default handling
            if (swv.getRPGoneCount() <= 3) {
                swv.reload();
                swv.setRenderProcessGone(false);
                return true;
            }
        }

        return super.onRenderProcessGone(view, detail);
    }
}
