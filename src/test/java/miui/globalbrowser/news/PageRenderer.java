package miui.globalbrowser.news;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.time.Duration;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the web engine that Robolectric's WebView lacks, for the converter's own scripts: it
 * fetches the page the WebView was told to load, reports it started and finished to the view's
 * client, and when the converter injects its data script it does what that script does on these
 * pages: hands the text of the "browser-data" (and "browser-owner") element to the page bridge, and
 * calls allLoaded at the last page. The load-more script follows the "browser-next" link. The
 * account scripts get the "browser-account" element's attributes, the subscription check whether the
 * page holds items; cookies go and come through the CookieManager, as a web view's do.
 */
public final class PageRenderer {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private final WebView webView;
    private final String bridgeName;
    private String page = "";
    private String pageUrl;
    private String lastScript;
    private Object lastCallback;
    /** Whether this page's items have reached the bridge. */
    private boolean handedOver;

    public PageRenderer(WebView webView, String bridgeName) {
        this.webView = webView;
        this.bridgeName = bridgeName;
    }

    /**
     * Loads the page last asked for, then runs the scripts the converter injects in answer.
     */
    public void renderLastLoad() throws Exception {
        ShadowWebView shadow = shadowOf(webView);
        pageUrl = shadow.getLastLoadedUrl();
        page = fetch(pageUrl);
        handedOver = false;
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(webView, pageUrl, null);
        client.onPageFinished(webView, pageUrl);
        runInjectedScripts();
    }

    /**
     * Waits for the converter's background work and runs each script it injected.
     */
    public void runInjectedScripts() throws Exception {
        for (int round = 0; round < 40; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
            // A script counts as newly injected when its text or its result callback is new.
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            Object callback = shadowOf(webView).getLastEvaluatedJavascriptCallback();
            if (script != null && (!script.equals(lastScript) || callback != lastCallback)) {
                lastScript = script;
                lastCallback = callback;
                run(script);
                shadowOf(Looper.getMainLooper()).idle();
            }
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void run(String script) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(bridgeName);
        // The account scripts answer an attribute of the "browser-account" element, the subscription
        // check whether the page holds items.
        if (script.contains("getElementById('browser-account')")) {
            // The list's data script and this one are evaluated in one task, of which the shadow keeps
            // the last: on a list page, the items not yet handed over go first, as the data script does.
            if (bridge != null && !handedOver && bridgeName.equals("browser_youtube_js_bridge")) {
                handOver(bridge, false, true);
            }
            Matcher account = Pattern.compile("id=\"browser-account\"[^>]*" + (script.contains("data-avatar") ? "data-avatar" : "data-name")
                    + "=\"([^\"]*)\"").matcher(page);
            answer(account.find() ? "\"" + account.group(1) + "\"" : "null");
            return;
        }
        if (script.contains("return !!document.getElementById('browser-data')")) {
            answer(String.valueOf(page.contains("id=\"browser-data\"")));
            return;
        }
        if (script.contains("getElementById('browser-next')")) {
            Matcher next = Pattern.compile("id=\"browser-next\" href=\"([^\"]+)\"").matcher(page);
            if (next.find()) {
                webView.loadUrl(resolve(next.group(1)));
                renderLastLoad();
            } else {
                call(bridge, "allLoaded");
            }
            return;
        }
        if (script.contains("getElementById('browser-data')")) {
            handOver(bridge, script.contains("browser-owner"), script.contains("allLoaded"));
        }
    }

    /** What the data scripts do: the owner (when the script reads it) and the items to the bridge. */
    private void handOver(Object bridge, boolean withOwner, boolean allLoaded) throws Exception {
        String owner = element("browser-owner");
        if (owner != null && withOwner) {
            call(bridge, "updateOwnerInfo", owner);
        }
        String data = element("browser-data");
        if (data != null) {
            handedOver = true;
            call(bridge, "parseHtml", data);
            if (page.contains("id=\"browser-end\"") && allLoaded) {
                call(bridge, "allLoaded");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void answer(String value) {
        android.webkit.ValueCallback<String> callback = (android.webkit.ValueCallback<String>) shadowOf(webView).getLastEvaluatedJavascriptCallback();
        if (callback != null) {
            callback.onReceiveValue(value);
        }
    }

    private String element(String id) {
        Matcher m = Pattern.compile("id=\"" + id + "\">(.*?)</script>", Pattern.DOTALL).matcher(page);
        return m.find() ? m.group(1) : null;
    }

    private String resolve(String href) {
        if (href.startsWith("http")) {
            return href;
        }
        int slash = pageUrl.indexOf('/', pageUrl.indexOf("//") + 2);
        return pageUrl.substring(0, slash) + href;
    }

    /**
     * Keeps a cookie that a page sets. One set to expire in the past deletes the one it names, as a web
     * engine does; Robolectric's store ignores it instead, so it is set to expire in a second, and dropped.
     */
    private static void keep(String url, String cookie) {
        Matcher expires = Pattern.compile("(?i);\\s*expires=([^;]+)").matcher(cookie);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        try {
            if (expires.find() && format.parse(expires.group(1).trim()).getTime() < System.currentTimeMillis()) {
                long end = System.currentTimeMillis() / 1000 * 1000 + 1000;
                CookieManager.getInstance().setCookie(url, cookie.replace(expires.group(1), format.format(new java.util.Date(end))));
                Thread.sleep(end + 10 - System.currentTimeMillis());
                CookieManager.getInstance().removeExpiredCookie();
                return;
            }
        } catch (java.text.ParseException | InterruptedException e) {
            // kept as it came
        }
        CookieManager.getInstance().setCookie(url, cookie);
    }

    private static void call(Object bridge, String name, Object... args) throws Exception {
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The page, as the web engine loads it: its cookies sent, and those the answer sets kept. */
    static String fetch(String url) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) {
            request.header("Cookie", cookies);
        }
        try (Response response = HTTP.newCall(request.build()).execute()) {
            for (String cookie : response.headers("Set-Cookie")) {
                keep(url, cookie);
            }
            return response.body().string();
        }
    }
}
