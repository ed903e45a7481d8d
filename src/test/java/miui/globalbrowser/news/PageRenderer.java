package miui.globalbrowser.news;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
 * calls allLoaded at the last page. The load-more script follows the "browser-next" link.
 */
public final class PageRenderer {
    private static final OkHttpClient HTTP = new OkHttpClient();
    private final WebView webView;
    private final String bridgeName;
    private String page = "";
    private String pageUrl;
    private String lastScript;
    private Object lastCallback;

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
        if (!script.contains("getElementById('browser-data')")) {
            return;
        }
        String owner = element("browser-owner");
        if (owner != null && script.contains("browser-owner")) {
            call(bridge, "updateOwnerInfo", owner);
        }
        String data = element("browser-data");
        if (data != null) {
            call(bridge, "parseHtml", data);
            if (page.contains("id=\"browser-end\"") && script.contains("allLoaded")) {
                call(bridge, "allLoaded");
            }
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

    static String fetch(String url) throws IOException {
        try (Response response = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().string();
        }
    }
}
