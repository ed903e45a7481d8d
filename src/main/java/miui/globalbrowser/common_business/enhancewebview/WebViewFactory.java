/*
 * Each call builds a new EnhanceWebView for the context; this is the controller EHWebViewFragment
 * uses.
 */
package miui.globalbrowser.common_business.enhancewebview;

import android.content.Context;

import miui.globalbrowser.common_business.enhancewebview.impl.EnhanceWebView;

public class WebViewFactory {
    public static WebViewController create(Context context) {
        return new EnhanceWebView(context);
    }
}
