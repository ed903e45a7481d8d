/*
 * showCustomView takes the same view, orientation and callback types as
 * WebChromeClient.onShowCustomView. hideCustomView takes nothing, so an implementation keeps what
 * it needs from the show call.
 */
package miui.globalbrowser.common_business.provider.api;

import android.view.View;
import android.webkit.WebChromeClient;

/**
 * Shows and hides a web page's full-screen custom view (video). The browser registers its
 * implementation with ServiceManager under this interface; EnhanceWebView falls back to the
 * platform's behaviour while none is registered.
 */
public interface CustomViewHandler {
    void showCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback);

    void hideCustomView();
}
