/*
 * Web client for the info flow page. On each finished load it tells the owning InfoFlowWebView and
 * resets its injected-JS flag. It answers every SSL error by cancelling.
 */
package miui.globalbrowser.news.infoflow.webclient;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import miui.globalbrowser.common_business.enhancewebview.RenderProcessWebViewClient;
import miui.globalbrowser.news.infoflow.InfoFlowWebView;

public class InfoFlowWebViewClient extends RenderProcessWebViewClient {

    private InfoFlowWebView infoFlowWebView;

    public InfoFlowWebViewClient(InfoFlowWebView infoFlowWebView) {
        super();
        this.infoFlowWebView = infoFlowWebView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The superclass runs first, then the owning view is notified.
        super.onPageFinished(view, url);
        this.infoFlowWebView.onPageFinished(view);
        this.infoFlowWebView.setHasInjectJS(false);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Cancelling refuses the certificate, so the request fails instead of proceeding.
        handler.cancel();
    }
}
