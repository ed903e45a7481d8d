/*
 * Wraps every WebViewClient set on the view in an inner AdblockClient, which forwards all
 * callbacks to it and adds ad blocking. shouldInterceptRequest asks the ad block helper about each
 * sub-frame request; a blocked one gets an empty text response and is counted. onPageStarted
 * records the page address and resets the count. onPageFinished injects a style element that hides
 * the helper's selectors. The count and flags are shared between the UI thread and the request
 * thread, hence the atomic and volatile fields.
 */
package com.miui.org.chromium.chrome.browser.adblock;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.enhancewebview.SafeWebView;

/**
 * A web view that blocks the requests the ad block rules match and counts them per page: the
 * count starts again with each page. When a page has loaded, the elements the hiding rules name are
 * hidden. The page's own WebViewClient still receives every callback.
 */
public class AdblockWebView extends SafeWebView {
    private static final String TAG = "AdblockWebView";
    /**
     * Atomic because shouldInterceptRequest runs off the UI thread, while page callbacks and the
     * getters run on it.
     */
    private final AtomicInteger blockCount = new AtomicInteger();
    /**
     * Volatile so that the request thread sees a change made on the UI thread.
     */
    private volatile boolean adblockEnabled;
    /**
     * Address of the page being loaded: set in onPageStarted and passed to the block check as the
     * requesting page. It is null before the first page starts.
     */
    private volatile String pageUrl;
    private boolean debugMode;

    public AdblockWebView(Context context, AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        // The superclass setter is called directly so the override below does not wrap the wrapper
        // again; AdblockClient turns the null into a plain WebViewClient.
        super.setWebViewClient(new AdblockClient(null));
    }

    public void setAdblockEnabled(boolean enabled) {
        this.adblockEnabled = enabled;
    }

    /** Logs every blocked request when on. */
    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /** Requests blocked on the current page since its count was last reported. */
    public int getTotalBlockCount() {
        return blockCount.get();
    }

    /** The count was shown to the user; the page starts counting again. */
    public void onBlockCountReported() {
        // The count is also reset when the next page starts, so it never covers more than one
        // page.
        blockCount.set(0);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Every client set from outside is wrapped, so blocking and hiding keep working whichever
        // client is installed; passing null installs a wrapper around a default WebViewClient.
        super.setWebViewClient(new AdblockClient(client));
    }

    /** The ad block resource type of a sub-request, judged from its address. */
    static String resourceType(WebResourceRequest request) {
        // A request with an X-Requested-With header is treated as xmlhttprequest before its path
        // is looked at.
        if (request.getRequestHeaders() != null && request.getRequestHeaders().containsKey("X-Requested-With")) {
            return "xmlhttprequest";
        }
        String path = request.getUrl().getPath();
        // Lower-cased with a fixed locale, so ".JS" matches and the result does not depend on the
        // device language; a null path becomes "", which gives other.
        path = path == null ? "" : path.toLowerCase(Locale.US);
        if (path.endsWith(".js")) {
            return "script";
        } else if (path.endsWith(".css")) {
            return "stylesheet";
        } else if (path.matches(".*\\.(png|jpe?g|gif|webp|svg|ico|bmp)$")) {
            return "image";
        } else if (path.matches(".*\\.(woff2?|ttf|otf|eot)$")) {
            return "font";
        } else if (path.matches(".*\\.(mp4|webm|m3u8|mp3|ogg)$")) {
            return "media";
        }
        return "other";
    }

    private WebResourceResponse block(WebResourceRequest request) {
        // Main-frame loads are never blocked, so a page the user opens always loads; null lets the
        // request go on to the wrapped client.
        if (!adblockEnabled || request.isForMainFrame()) {
            return null;
        }
        String url = request.getUrl().toString();
        // The helper judges the request by its own address, the page's address and the resource
        // type guessed above.
        if (AdblockPlusHelper.getInstance().shouldBlock(url, pageUrl, resourceType(request), getContext().getApplicationContext())) {
            blockCount.incrementAndGet();
            if (debugMode) {
                LogUtil.d(TAG, "blocked " + url);
            }
            // An empty text body is returned in place of the resource, and the wrapped client is
            // never asked about this request.
            return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
        }
        return null;
    }

    private void hideElements(WebView view, String url) {
        if (!adblockEnabled) {
            return;
        }
        List<String> selectors = AdblockPlusHelper.getInstance().getHidingSelectors(url, getContext().getApplicationContext());
        // Nothing is injected when the helper has no selectors for this page.
        if (selectors.isEmpty()) {
            return;
        }
        // For example, selectors ".ad" and "#banner" give ".ad, #banner { display: none
        // !important; }"; !important stops the page's own styles from showing them again.
        String css = TextUtils.join(", ", selectors) + " { display: none !important; }";
        // The style goes into head, or into the root element when the page has no head.
        // JSONObject.quote turns the CSS into a JavaScript string literal, so quotes or
        // backslashes in a selector do not end the string early.
        String script = "(function(){var s=document.createElement('style');s.textContent="
                + org.json.JSONObject.quote(css) + ";(document.head||document.documentElement).appendChild(s);})();";
        view.evaluateJavascript(script, null);
    }

    private class AdblockClient extends WebViewClient {
        private final WebViewClient client;

        AdblockClient(WebViewClient client) {
            // Null is replaced by a default WebViewClient, so none of the forwarding calls below
            // needs a null check.
            this.client = client == null ? new WebViewClient() : client;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The new address and a zero count are in place before the wrapped client hears of the
            // page, so its onPageStarted already sees them.
            pageUrl = url;
            blockCount.set(0);
            client.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The hiding script is queued before the wrapped client's onPageFinished runs, but
            // evaluateJavascript is asynchronous, so the style may land after that callback.
            hideElements(view, url);
            client.onPageFinished(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            WebResourceResponse blocked = block(request);
            // Only requests that are not blocked reach the wrapped client, which may still return
            // its own response.
            return blocked != null ? blocked : client.shouldInterceptRequest(view, request);
        }

        @Override
        @SuppressWarnings("deprecation")
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The older URL-only form is forwarded unchanged; blocking is done only in the
            // WebResourceRequest form above.
            return client.shouldInterceptRequest(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This and all the remaining callbacks go straight to the wrapped client, which
            // behaves as if it had been set directly.
            return client.shouldOverrideUrlLoading(view, request);
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return client.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            client.onLoadResource(view, url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            client.onPageCommitVisible(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            client.onReceivedError(view, request, error);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            client.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            client.onReceivedHttpError(view, request, errorResponse);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            client.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
            client.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
            client.onReceivedClientCertRequest(view, request);
        }

        @Override
        public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
            client.onReceivedLoginRequest(view, realm, account, args);
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            client.doUpdateVisitedHistory(view, url, isReload);
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            client.onFormResubmission(view, dontResend, resend);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
            client.onTooManyRedirects(view, cancelMsg, continueMsg);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            client.onScaleChanged(view, oldScale, newScale);
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
            return client.shouldOverrideKeyEvent(view, event);
        }

        @Override
        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            client.onUnhandledKeyEvent(view, event);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The wrapped client's answer decides whether the app survives a renderer crash; a
            // default WebViewClient returns false.
            return client.onRenderProcessGone(view, detail);
        }
    }
}
