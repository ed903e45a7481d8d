/*
 * Replaces WebView's behaviour with a small browser. Each public load method records the call
 * through the superclass; load() then posts a task to the main looper that fetches the address or
 * takes the data, commits a history entry, renders it in a lazily made HtmlUnit client (Renderer)
 * and schedules the finish. No client callback runs until the test runs the main looper. loadId is
 * a generation counter that every posted task checks: loads, stopLoading and destroy bump it, and
 * a task whose captured id is stale does nothing. The field page is the current HtmlPage that
 * scripts, find, clicks, presses and full screen work on, while CACHE and GEOLOCATION are shared
 * by all web views.
 */
package com.mi.globalbrowser.mini;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.htmlunit.BrowserVersion;
import org.htmlunit.DefaultPageCreator;
import org.htmlunit.Page;
import org.htmlunit.ScriptException;
import org.htmlunit.StringWebResponse;
import org.htmlunit.WebClient;
import org.htmlunit.WebConnection;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.WebWindow;
import org.htmlunit.corejs.javascript.BaseFunction;
import org.htmlunit.corejs.javascript.Context;
import org.htmlunit.corejs.javascript.Function;
import org.htmlunit.corejs.javascript.NativeObject;
import org.htmlunit.corejs.javascript.Scriptable;
import org.htmlunit.corejs.javascript.ScriptableObject;
import org.htmlunit.corejs.javascript.Undefined;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlFileInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.javascript.JavaScriptErrorListener;
import org.htmlunit.util.NameValuePair;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The web engine of the start command (and of the tests that name it in @Config(shadows)), in place
 * of Robolectric's WebView that only records loads: a web view fetches what it is told to load, on
 * this machine, and HtmlUnit parses the page and runs its scripts, with the app's JavaScript
 * interfaces. Its clients get what a phone's engine gives them, on the main thread:
 * <ul>
 * <li>a load (loadUrl, loadDataWithBaseURL, reload, goBack, goForward, a page's own navigation after
 * shouldOverrideUrlLoading): onPageStarted, onProgressChanged, doUpdateVisitedHistory, onReceivedTitle
 * with the page's title; the page's scripts and images are requested through shouldInterceptRequest, and
 * come from the app's cache while it holds them (clearCache empties it);
 * onProgressChanged(100) and onPageFinished follow after the network's time ({@link #NETWORK_MS} of the
 * clock), unless stopLoading comes first; an address that can't be reached gets onReceivedError; an
 * answer that is neither a page nor an image goes to the download listener;</li>
 * <li>evaluateJavascript and javascript: addresses run on the page, the result handed back as JSON;</li>
 * <li>find in page counts the matches in the page's text; a long press (held past the long-press time)
 * is a long click, and {@link #press} names the element under it for the hit test;</li>
 * <li>navigator.geolocation asks the chrome client's geolocation prompt;</li>
 * <li>a tap on a file field asks the chrome client's file chooser, and the files that it answers are
 * the field's ({@link FileChooserResult} reads a picker's answer);</li>
 * <li>a window that the page opens (target="_blank", window.open) loads in this web view, or, where the web view
 * supports multiple windows, in the one that the chrome client's onCreateWindow hands back; window.close() goes to
 * onCloseWindow;</li>
 * <li>an element's requestFullscreen() goes to the chrome client's onShowCustomView, which document.exitFullscreen()
 * (through onHideCustomView) or the callback's onCustomViewHidden ends.</li>
 * </ul>
 */
@Implements(WebView.class)
public class WebEngine extends ShadowWebView {
    /** How long the network takes to bring a page's resources, on the clock. */
    static final long NETWORK_MS = 500;
    /** Origins whose geolocation answer was retained, as GeolocationPermissions keeps them. */
    private static final Map<String, Boolean> GEOLOCATION = new HashMap<>();
    /**
     * The web views' cache, one for the app as on a phone: HtmlUnit's HTTP cache keeps the pages' resources as
     * their answers allow (fresh by max-age, Expires or Last-Modified; none with no-store) until clearCache.
     */
    private static final org.htmlunit.Cache CACHE = new org.htmlunit.Cache();

    /**
     * The WebView whose calls this shadow takes; callbacks are given this view as their source.
     */
    @RealObject
    private WebView view;
    /**
     * Every client callback is posted here, so it runs when the test runs the main looper and
     * never inside the caller's own call.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Each entry is a two-element array {url, title}. The title starts as the url in commit and is
     * replaced once the page has been parsed.
     */
    private final List<String[]> history = new ArrayList<>();
    /**
     * -1 means nothing has been committed yet, so getUrl and getTitle return null.
     */
    private int index = -1;
    /**
     * Each load increments this counter, as do stopLoading and destroy. A posted task compares the
     * id it captured with this value and drops itself when they differ.
     */
    private int loadId;
    /**
     * 100 at rest. commit sets it to 10, and the finishing task sets it back to 100; that task
     * uses 100 to tell that the page has already finished, so onPageFinished comes once per
     * commit.
     */
    private int progress = 100;
    /**
     * The pending finish of the current page, kept so stopLoading can run it early and the next
     * load or destroy can cancel it.
     */
    private Runnable finishing;
    /**
     * Set from the moment load() is called until commit (or until the answer goes to downloads),
     * so getUrl reports the requested address while the load is queued.
     */
    private String loadingUrl;
    private Renderer renderer;
    private HtmlPage page;
    /**
     * Insertion order is kept. An interface added or removed reaches scripts only at the next
     * page's install, not the page already shown.
     */
    private final Map<String, Object> interfaces = new LinkedHashMap<>();
    private WebView.FindListener findListener;
    private int matches;
    private int activeMatch;
    /**
     * Set by press() and read by requestFocusNodeHref; commit clears it, because the element
     * belongs to the old page.
     */
    private DomElement pressed;
    /**
     * The event time of the finger's ACTION_DOWN, or -1 when no finger is down; the delayed
     * long-press check compares against it.
     */
    private long touchDown = -1;
    /** Whether a page opened this web view (onCreateWindow), and whether a tap is under way (a user's gesture). */
    private boolean opened;
    private boolean gesture;
    /** The page's element shown full screen, or null. */
    private DomElement fullscreen;

    // ---- loads ----

    @Implementation
    protected void loadUrl(String url) {
        // A fresh mutable map, so the two-argument form always has headers to copy onto the
        // connection.
        loadUrl(url, new HashMap<>());
    }

    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        // A javascript: address does not navigate: the rest is percent-decoded and run on the
        // current page, and its result is dropped. For example, "javascript:f(1%2B1)" runs
        // "f(1+1)".
        if (url.startsWith("javascript:")) {
            main.post(() -> run(Uri.decode(url.substring("javascript:".length()))));
        } else {
            load(url, headers, null, -1);
        }
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        // The history address prefers historyUrl, then baseUrl, then about:blank.
        String url = historyUrl != null ? historyUrl : baseUrl != null ? baseUrl : "about:blank";
        // As the engine does for the page it replaces (the browser's error page for a failed address).
        String base = baseUrl != null && baseUrl.matches("(https?|file):.*") ? baseUrl : "http://localhost/";
        // When the address equals the current entry's, the load reuses that index, so it replaces
        // the entry rather than pushing a new one. Otherwise -1 appends after the current entry.
        load(url, null, new String[]{data, base}, index >= 0 && url.equals(history.get(index)[0]) ? index : -1);
    }

    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        load("about:blank", null, new String[]{"base64".equals(encoding) ? new String(android.util.Base64.decode(data, 0),
                StandardCharsets.UTF_8) : Uri.decode(data), "http://localhost/"}, -1);
    }

    @Implementation
    protected void reload() {
        super.reload();
        // Reloading at the current index with the same address makes commit pass reload=true to
        // doUpdateVisitedHistory. With no page, nothing happens.
        if (index >= 0) load(history.get(index)[0], null, null, index);
    }

    @Implementation
    protected boolean canGoBack() {
        return index > 0;
    }

    @Implementation
    protected boolean canGoForward() {
        return index < history.size() - 1;
    }

    @Implementation
    protected void goBack() {
        goBackOrForward(-1);
    }

    @Implementation
    protected void goForward() {
        goBackOrForward(1);
    }

    @Implementation
    protected void goBackOrForward(int steps) {
        int to = index + steps;
        // Steps that land outside the history are ignored. For example, with index 1 and three
        // entries, goBackOrForward(2) gives 3 and does nothing.
        if (to >= 0 && to < history.size()) load(history.get(to)[0], null, null, to);
    }

    /** Ends the page's load now: what has arrived stays, and the page is finished. */
    @Implementation
    protected void stopLoading() {
        // Bumping loadId drops a load that is still queued. A pending finish is taken off the
        // queue and run now, so progress 100 and onPageFinished come at once.
        loadId++;
        if (finishing != null) {
            main.removeCallbacks(finishing);
            finishing.run();
        }
    }

    @Implementation
    protected String getUrl() {
        // While a load is queued, this reports the requested address; after that, the current
        // entry's address.
        return loadingUrl != null ? loadingUrl : index >= 0 ? history.get(index)[0] : null;
    }

    @Implementation
    protected String getOriginalUrl() {
        return getUrl();
    }

    @Implementation
    protected String getTitle() {
        return index >= 0 ? history.get(index)[1] : null;
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    @Implementation
    protected void clearHistory() {
        super.clearHistory();
        // Only the current entry survives, moved to index 0. With no page, history is already
        // empty and nothing changes.
        if (index >= 0) {
            String[] current = history.get(index);
            history.clear();
            history.add(current);
            index = 0;
        }
    }

    @Implementation
    protected WebBackForwardList copyBackForwardList() {
        // The list is copied, so entries added or removed later don't show in the snapshot. The
        // String[] entries themselves are shared, so a title or address updated in place later
        // does show.
        List<String[]> items = new ArrayList<>(history);
        int current = index;
        return new WebBackForwardList() {
            @Override public WebHistoryItem getCurrentItem() { return current < 0 ? null : getItemAtIndex(current); }
            @Override public int getCurrentIndex() { return current; }
            @Override public int getSize() { return items.size(); }
            @Override protected WebBackForwardList clone() { return this; }
            @Override public WebHistoryItem getItemAtIndex(int i) {
                String[] item = items.get(i);
                return new WebHistoryItem() {
                    // An item's id is its position in the snapshot.
                    @Override public int getId() { return i; }
                    @Override public String getUrl() { return item[0]; }
                    @Override public String getOriginalUrl() { return item[0]; }
                    @Override public String getTitle() { return item[1]; }
                    @Override public android.graphics.Bitmap getFavicon() { return null; }
                    @Override protected WebHistoryItem clone() { return this; }
                };
            }
        };
    }

    @Implementation
    protected WebBackForwardList saveState(Bundle state) {
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        for (String[] item : history) {
            urls.add(item[0]);
            titles.add(item[1]);
        }
        // URLs and titles are stored as parallel lists; restoreState reads them back by the same
        // positions.
        state.putStringArrayList("engine.urls", urls);
        state.putStringArrayList("engine.titles", titles);
        state.putInt("engine.index", index);
        return copyBackForwardList();
    }

    @Implementation
    protected WebBackForwardList restoreState(Bundle state) {
        ArrayList<String> urls = state.getStringArrayList("engine.urls");
        // A bundle that this engine did not save returns null and leaves the history untouched.
        if (urls == null) return null;
        history.clear();
        // The titles list is assumed to be at least as long as the URLs list.
        for (int i = 0; i < urls.size(); i++) history.add(new String[]{urls.get(i), state.getStringArrayList("engine.titles").get(i)});
        index = state.getInt("engine.index");
        // The restored current entry is loaded again at its own index, so the restore adds no
        // history entry.
        if (index >= 0) load(history.get(index)[0], null, null, index);
        return copyBackForwardList();
    }

    @Implementation
    protected void destroy() {
        super.destroy();
        // The queued load and the pending finish are both discarded without running, so no
        // callback follows destroy.
        loadId++;
        if (finishing != null) main.removeCallbacks(finishing);
        if (renderer != null) renderer.close();
    }

    /** The app's cache emptied, for every web view: the next loads fetch what it held again. */
    @Implementation
    protected void clearCache(boolean includeDiskFiles) {
        super.clearCache(includeDiskFiles);
        // HtmlUnit's Cache keeps its entries in a private field, read reflectively only to print
        // the cleared keys in sorted order.
        Map<String, ?> held = org.robolectric.util.ReflectionHelpers.getField(CACHE, "entries_");
        System.out.println("> web view: cache cleared " + new java.util.TreeSet<>(held.keySet()));
        // CACHE is static, so this empties it for every web view at once.
        CACHE.clear();
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        // A second object under the same name replaces the first.
        interfaces.put(name, object);
    }

    @Implementation
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        interfaces.remove(name);
    }

    private WebViewClient client() {
        // A blank client stands in when none is set, so callbacks can be called unconditionally.
        return getWebViewClient() != null ? getWebViewClient() : new WebViewClient();
    }

    private WebChromeClient chrome() {
        return getWebChromeClient() != null ? getWebChromeClient() : new WebChromeClient();
    }

    /**
     * A load, as the engine runs it on the main thread: the address is fetched; an answer that is not a
     * page goes to the download listener; otherwise the page commits (at history index {@code at}, or as
     * a new entry after the current one when -1), is parsed with its scripts, and finishes after the
     * network's time. {@code data} is the page's content and base address when the app hands it over.
     */
    private void load(String url, Map<String, String> headers, String[] data, int at) {
        // The id is captured for the posted task; a newer load, stopLoading or destroy bumps
        // loadId, and this task then returns without doing anything.
        int id = ++loadId;
        // The previous page's pending finish is cancelled without running, so it gets no
        // onPageFinished once a new load starts.
        if (finishing != null) main.removeCallbacks(finishing);
        finishing = null;
        loadingUrl = url;
        main.post(() -> {
            if (id != loadId) return;
            WebResponse response;
            try {
                // App-supplied data becomes a response rooted at its base address. Otherwise the
                // address is fetched as the document, the only kind of fetch that may turn into a
                // download.
                response = data != null ? new StringWebResponse(data[0], new URL(data[1])) : fetch(url, headers, true);
            } catch (IOException e) {
                // An unreachable address still commits, as an entry with no page, and reports
                // onReceivedError.
                fail(url, at, e);
                return;
            }
            // null means the answer went to the download listener: no entry is committed, and the
            // current page stays as it was.
            if (response == null) {
                loadingUrl = null;
                return;
            }
            commit(url, at);
            // The page's navigator.userAgent is the one the web view sends: a changed one (desktop site) takes a new renderer.
            if (renderer != null && !renderer.getBrowserVersion().getUserAgent().equals(view.getSettings().getUserAgentString())) {
                renderer.close();
                renderer = null;
            }
            try {
                // renderer() makes the client when needed. Its page creator sets page and installs
                // the interfaces before parsing, so the assignment here only confirms the result.
                // An image or other non-HTML answer leaves page null.
                Page shown = renderer().loadWebResponseInto(response, renderer.getCurrentWindow());
                page = shown instanceof HtmlPage ? (HtmlPage) shown : null;
            } catch (IOException | RuntimeException e) {
                System.out.println("> web view: " + url + ": " + e);
                page = null;
            }
            // An absent or empty <title> falls back to the address, as in the entry that commit
            // made.
            String title = page != null && !page.getTitleText().isEmpty() ? page.getTitleText() : url;
            history.get(index)[1] = title;
            chrome().onReceivedTitle(view, title);
            // Passes this load's id; finish compares it with loadId to choose between a delayed
            // finish and an immediate one.
            finish(url, id);
        });
    }

    /** The page becomes the current entry: its start and its place in history. */
    private void commit(String url, int at) {
        // true only for the same index and the same address. goBack to another entry gives false
        // even if that entry holds the same address.
        boolean reload = at >= 0 && at == index && url.equals(history.get(index)[0]);
        if (at < 0) {
            while (history.size() > index + 1) history.remove(history.size() - 1);
            history.add(new String[]{url, url});
            index = history.size() - 1;
        } else {
            // Loading at an existing index overwrites that entry's address in place and keeps its
            // title until the page is parsed.
            index = at;
            history.get(index)[0] = url;
        }
        loadingUrl = null;
        // The first progress report of every commit; onProgressChanged receives 10 just below.
        progress = 10;
        matches = 0;
        pressed = null;
        // The hit test is reset, because any element found by press belonged to the previous page.
        setHitTestResult(createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        System.out.println("> web view: page " + url);
        // The order is onPageStarted, then onProgressChanged(10), then doUpdateVisitedHistory, all
        // synchronously inside the posted task.
        client().onPageStarted(view, url, null);
        chrome().onProgressChanged(view, progress);
        client().doUpdateVisitedHistory(view, url, reload);
    }

    private void finish(String url, int id) {
        finishing = () -> {
            finishing = null;
            // Guards against a second run after stopLoading has already finished the page.
            if (progress == 100) return;
            progress = 100;
            chrome().onProgressChanged(view, 100);
            client().onPageFinished(view, url);
        };
        // If loadId still matches, the finish waits NETWORK_MS on the looper. If something bumped
        // it during this task (a client that calls stopLoading from onPageStarted, for example),
        // the page finishes at once.
        if (id == loadId) {
            main.postDelayed(finishing, NETWORK_MS);
        } else {
            finishing.run();
        }
    }

    /** An address that can't be reached: the engine's error, on a page of its own. */
    private void fail(String url, int at, IOException e) {
        // The exception type picks the WebViewClient code. For example, the UnknownHostException
        // that fetch throws with no active network gives ERROR_HOST_LOOKUP, and an unknown
        // scheme's MalformedURLException gives ERROR_UNSUPPORTED_SCHEME.
        int code = e instanceof UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
                : e instanceof ConnectException ? WebViewClient.ERROR_CONNECT
                : e instanceof SocketTimeoutException ? WebViewClient.ERROR_TIMEOUT
                : e instanceof java.io.FileNotFoundException ? WebViewClient.ERROR_FILE_NOT_FOUND
                : e instanceof MalformedURLException ? WebViewClient.ERROR_UNSUPPORTED_SCHEME : WebViewClient.ERROR_UNKNOWN;
        System.out.println("> web view: " + url + ": " + e);
        // Captured before the callbacks, because onReceivedError may start a load of its own (an
        // error page). In that case the failed address gets no finish.
        int id = loadId;
        commit(url, at);
        page = null;
        client().onReceivedError(view, request(url, true), new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            // The description is "net::" followed by the exception's toString.
            @Override public CharSequence getDescription() { return "net::" + e; }
        });
        if (id == loadId) finish(url, id);
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // A plain GET with no headers, no gesture and no redirect, used both for main-frame loads
        // and for resources.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * The network: the app's assets (file:///android_asset/), files, and http(s). For the page itself,
     * an answer that the engine doesn't show (neither a page nor an image, or an attachment) goes to the
     * download listener instead, and null is returned.
     */
    private WebResponse fetch(String url, Map<String, String> headers, boolean document) throws IOException {
        // An address with a scheme that java.net.URL does not know throws MalformedURLException
        // here.
        URL u = new URL(url);
        byte[] body;
        int status = 200;
        String type;
        List<NameValuePair> fields = new ArrayList<>();
        if (url.startsWith("file:///android_asset/")) {
            String path = url.substring("file:///android_asset/".length()).split("[?#]")[0];
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
                body = in.readAllBytes();
            }
            // Guessed from the file name, and may be null; a null type adds no Content-Type field.
            type = URLConnection.guessContentTypeFromName(path);
        } else {
            // A phone without a network reaches no address: the engine's net::ERR_INTERNET_DISCONNECTED, a host lookup error.
            if (u.getProtocol().startsWith("http") && ((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                    .getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() == null) {
                // Only http and https are checked; file addresses still load with no network.
                throw new UnknownHostException("ERR_INTERNET_DISCONNECTED");
            }
            // An https address opens through whatever handler the JVM holds, including the one
            // that PhoneGraph installs while its server runs.
            URLConnection c = u.openConnection();
            if (headers != null) headers.forEach(c::setRequestProperty);
            // The settings' user agent always replaces any User-Agent that the headers carried.
            c.setRequestProperty("User-Agent", view.getSettings().getUserAgentString());
            // The web view's cookies are the CookieManager's, both ways, while it accepts cookies.
            String cookies = cookies(url);
            if (cookies != null) c.setRequestProperty("Cookie", cookies);
            // Reading the header fields connects, so the cookies an answer sets are stored before
            // its body is read, even if it turns into a download.
            for (Map.Entry<String, List<String>> f : c.getHeaderFields().entrySet()) {
                if ("Set-Cookie".equalsIgnoreCase(f.getKey())) for (String cookie : f.getValue()) keep(url, cookie);
            }
            type = c.getContentType();
            // Only HTTP gives a status; any other connection keeps 200.
            if (c instanceof HttpURLConnection) {
                status = ((HttpURLConnection) c).getResponseCode();
                for (Map.Entry<String, List<String>> f : c.getHeaderFields().entrySet()) {
                    // The null key is the status line, which is not a header and is skipped.
                    if (f.getKey() != null) for (String v : f.getValue()) fields.add(new NameValuePair(f.getKey(), v));
                }
            }
            String disposition = c.getHeaderField("Content-Disposition");
            DownloadListener downloads = getDownloadListener();
            if (document && status < 400 && downloads != null && ((type != null && !type.startsWith("text/html") && !type.startsWith("image/"))
                    || (disposition != null && disposition.startsWith("attachment")))) {
                System.out.println("> web view: download " + url + " (" + type + ")");
                // Disconnected before the body is read, since the listener gets only the address
                // and its details.
                if (c instanceof HttpURLConnection) ((HttpURLConnection) c).disconnect();
                downloads.onDownloadStart(url, view.getSettings().getUserAgentString(), disposition,
                        type == null ? null : type.split(";")[0], c.getContentLengthLong());
                return null;
            }
            // The connection's final URL after redirects, so the page's relative addresses resolve
            // against where it actually came from.
            u = c.getURL();
            // A status of 400 or more only comes from HTTP, so the cast holds; the error stream
            // may be null, which gives an empty body.
            InputStream in = status < 400 ? c.getInputStream() : ((HttpURLConnection) c).getErrorStream();
            body = in == null ? new byte[0] : in.readAllBytes();
            if (in != null) in.close();
        }
        if (type != null) fields.add(new NameValuePair("Content-Type", type));
        // The response carries an empty status message and a load time of 0.
        return new WebResponse(new WebResponseData(body, status, "", fields), new WebRequest(u), 0);
    }

    /** The cookies that the CookieManager sends to the address, none while it accepts no cookies. */
    private static String cookies(String url) {
        // null while cookies are off, so no Cookie header is sent.
        return android.webkit.CookieManager.getInstance().acceptCookie() ? android.webkit.CookieManager.getInstance().getCookie(url) : null;
    }

    /**
     * A cookie the answer sets; one that has already expired (a sign-out) goes, as a web view drops it
     * (the CookieManager here keeps a cookie set with a past date: it is set to expire at once, and goes).
     */
    private static void keep(String url, String cookie) {
        if (!android.webkit.CookieManager.getInstance().acceptCookie()) return;
        // Finds the expires attribute case-insensitively and takes its value up to the next
        // semicolon.
        java.util.regex.Matcher expires = java.util.regex.Pattern.compile("(?i);\\s*expires=([^;]+)").matcher(cookie);
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        try {
            // A past date is rewritten to the next whole second and set, then the code sleeps
            // until just after that second before removing expired cookies. For example, at 400 ms
            // past a second, end is the next second and the sleep is 610 ms.
            if (expires.find() && format.parse(expires.group(1).trim()).getTime() < System.currentTimeMillis()) {
                long end = System.currentTimeMillis() / 1000 * 1000 + 1000;
                android.webkit.CookieManager.getInstance().setCookie(url, cookie.replace(expires.group(1), format.format(new java.util.Date(end))));
                Thread.sleep(end + 10 - System.currentTimeMillis());
                android.webkit.CookieManager.getInstance().removeExpiredCookie();
                return;
            }
        } catch (java.text.ParseException | InterruptedException e) {
            // kept as it came
        }
        // Used for a cookie with no expires attribute, a future date, or a date that does not
        // parse.
        android.webkit.CookieManager.getInstance().setCookie(url, cookie);
    }

    // ---- the renderer ----

    private Renderer renderer() {
        // Made lazily, and made again after load closes one whose user agent no longer matches the
        // settings.
        if (renderer == null) renderer = new Renderer();
        return renderer;
    }

    /**
     * HtmlUnit's browser for this web view: its network is the engine's fetch (through the client's
     * shouldInterceptRequest for the page's resources), its pages get the app's interfaces before their
     * scripts run, and a navigation that a page starts goes back to the engine.
     */
    private final class Renderer extends WebClient {
        Renderer() {
            // The user agent is fixed when the client is built, which is why load compares it with
            // the settings and replaces the client.
            super(new BrowserVersion.BrowserVersionBuilder(BrowserVersion.CHROME).setUserAgent(view.getSettings().getUserAgentString()).build());
            java.util.logging.Logger.getLogger("org.htmlunit").setLevel(java.util.logging.Level.OFF);
            // CSS is off. Images are downloaded so they pass shouldInterceptRequest. Script errors
            // and failing statuses don't throw, so an error page still renders.
            getOptions().setCssEnabled(false);
            getOptions().setDownloadImages(true);
            getOptions().setThrowExceptionOnScriptError(false);
            getOptions().setThrowExceptionOnFailingStatusCode(false);
            setJavaScriptErrorListener(new JavaScriptErrorListener() {
                @Override public void scriptException(HtmlPage p, ScriptException e) {
                    System.out.println("> web view: script error: " + e.getMessage());
                }
                @Override public void timeoutError(HtmlPage p, long allowed, long executed) { }
                @Override public void malformedScriptURL(HtmlPage p, String url, MalformedURLException e) { }
                @Override public void loadScriptError(HtmlPage p, URL url, Exception e) { }
                @Override public void warn(String message, String source, int line, String lineSource, int offset) { }
            });
            // Every request that reaches HtmlUnit's connection goes through fetch as a
            // non-document, so a resource never becomes a download.
            WebConnection network = new WebConnection() {
                @Override public WebResponse getResponse(WebRequest r) throws IOException {
                    return fetch(r.getUrl().toString(), r.getAdditionalHeaders(), false);
                }
                @Override public void close() { }
            };
            setWebConnection(network);
            setCache(CACHE);
            setPageCreator(new DefaultPageCreator() {
                // The page is set as the window's page and, for the top window only, installed
                // before parsing, so the interfaces exist when inline scripts run; frames get
                // neither.
                @Override protected HtmlPage createHtmlPage(WebResponse response, WebWindow window) throws IOException {
                    HtmlPage created = new HtmlPage(response, window);
                    window.setEnclosedPage(created);
                    if (window == getCurrentWindow()) {
                        page = created;
                        install((Scriptable) window.getScriptableObject());
                    }
                    getHtmlParser().parse(window.getWebClient(), response, created, false, false);
                    return created;
                }
            });
        }

        /** A resource of the page: the client may answer it (the ad blocker does) before the network. */
        @Override
        public WebResponse loadWebResponse(WebRequest r) throws IOException {
            String url = r.getUrl().toString();
            // Only http(s) and file addresses pass the client; others (data: for example) go
            // straight to HtmlUnit.
            if (url.startsWith("http") || url.startsWith("file:")) {
                // Images stay unfetched while the web view blocks them (data saver on a mobile network).
                if (view.getSettings().getBlockNetworkImage() && "image".equals(r.getAdditionalHeaders().getOrDefault("Accept", "").split("/")[0])) {
                    return new WebResponse(new WebResponseData(new byte[0], 204, "", new ArrayList<>()), r, 0);
                }
                client().onLoadResource(view, url);
                WebResourceResponse answer = client().shouldInterceptRequest(view, request(url, false));
                if (answer != null) {
                    System.out.println("> web view: " + url + " answered by the app (" + answer.getMimeType() + ")");
                    // The app's stream is read to the end, and its status code and MIME type
                    // become the response's.
                    byte[] body = answer.getData() == null ? new byte[0] : answer.getData().readAllBytes();
                    List<NameValuePair> fields = new ArrayList<>();
                    fields.add(new NameValuePair("Content-Type", answer.getMimeType()));
                    return new WebResponse(new WebResponseData(body, answer.getStatusCode(), "", fields), r, 0);
                }
                // Files that the client did not answer are fetched directly; http falls through to
                // HtmlUnit, which checks CACHE before the connection above.
                if (url.startsWith("file:")) return fetch(url, null, false);
            }
            return super.loadWebResponse(r);
        }

        /** A renderer's end (its web view's, or a new user agent's) leaves the app's cache as it is. */
        @Override
        public void close() {
            // An empty cache is swapped in before the superclass closes, so whatever close does to
            // the client's cache touches that one and never CACHE.
            setCache(new org.htmlunit.Cache());
            super.close();
        }

        /** A cookie that the page sets (document.cookie): the CookieManager's, as the answers' are. */
        @Override
        public void addCookie(String cookie, URL url, Object origin) {
            keep(url.toString(), cookie);
        }

        /** The cookies that the page reads (document.cookie): the CookieManager's for its address, while it accepts cookies. */
        @Override
        public synchronized java.util.Set<org.htmlunit.util.Cookie> getCookies(URL url) {
            java.util.Set<org.htmlunit.util.Cookie> out = new java.util.LinkedHashSet<>();
            String cookies = cookies(url.toString());
            // The Cookie header is split into pairs under the page's host. For example, "a=1; b"
            // gives a=1 and b with an empty value.
            for (String cookie : cookies == null ? new String[0] : cookies.split(";\\s*")) {
                String[] pair = cookie.split("=", 2);
                out.add(new org.htmlunit.util.Cookie(url.getHost(), pair[0], pair.length > 1 ? pair[1] : ""));
            }
            return out;
        }

        /** A navigation of the page itself (location, links, forms) is the engine's, after the client's word. */
        @Override
        public void download(WebWindow window, String target, WebRequest r, boolean checkHash, String attachment, String description) {
            String url = r.getUrl().toString();
            // The gesture flag is read now, because click resets it as soon as the tap returns. A
            // javascript: address never opens a window.
            if (newWindow(target) && !url.startsWith("javascript:")) {
                boolean tapped = gesture;
                main.post(() -> open(url, tapped));
                return;
            }
            String here = page == null ? "" : page.getUrl().toString();
            // Only the fragment differs. For example, a link to ".../a#top" on page ".../a" is
            // handled by HtmlUnit in place, with no new load.
            boolean sameDocument = checkHash && url.contains("#") && url.split("#")[0].equals(here.split("#")[0]);
            // Frames, fragment jumps, javascript: addresses and named targets stay with HtmlUnit.
            if (window != getCurrentWindow() || sameDocument || url.startsWith("javascript:")
                    || !(target == null || target.isEmpty() || target.equals("_self") || target.equals("_top"))) {
                super.download(window, target, r, checkHash, attachment, description);
                return;
            }
            // Posted so the navigation happens after the running script returns. The client can
            // keep the page by returning true from shouldOverrideUrlLoading.
            main.post(() -> {
                if (!client().shouldOverrideUrlLoading(view, request(url, true))) load(url, null, null, -1);
            });
        }

        /** window.open(url): a new window, as a link's target="_blank" opens one. */
        @Override
        public WebWindow openWindow(URL url, String name, WebWindow opener) {
            // No address, about:blank, or a target naming an existing window: HtmlUnit opens its
            // own window as usual.
            if (url == null || "about:blank".equals(url.toString()) || !newWindow(name == null || name.isEmpty() ? "_blank" : name)) {
                return super.openWindow(url, name, opener);
            }
            boolean tapped = gesture;
            main.post(() -> open(url.toString(), tapped));
            // The opener is handed back so the script gets a window object; the real load is
            // posted.
            return opener;
        }

        /** A target that names no window of the page: _blank, or a name that no window has yet. */
        private boolean newWindow(String target) {
            // An empty name, _self, _top and _parent all mean the current window.
            if (target == null || target.isEmpty() || target.matches("_(self|top|parent)")) return false;
            try {
                return "_blank".equals(target) || getWebWindowByName(target) == null;
            } catch (org.htmlunit.WebWindowNotFoundException e) {
                return true;
            }
        }
    }

    /** What the page's window gets before its scripts run: the app's interfaces, and geolocation. */
    private void install(Scriptable window) {
        for (Map.Entry<String, Object> entry : interfaces.entrySet()) {
            NativeObject bridge = new NativeObject();
            bridge.setParentScope(window);
            bridge.setPrototype(ScriptableObject.getObjectPrototype(window));
            // getMethods lists only public methods, inherited ones included, and only those
            // annotated @JavascriptInterface get a function on the bridge.
            for (Method m : entry.getValue().getClass().getMethods()) {
                if (!m.isAnnotationPresent(JavascriptInterface.class)) continue;
                m.setAccessible(true);
                Object target = entry.getValue();
                bridge.put(m.getName(), bridge, function(window, (self, args) -> {
                    Class<?>[] types = m.getParameterTypes();
                    Object[] values = new Object[types.length];
                    // Missing arguments arrive as undefined and are converted by toJava to the
                    // parameter's type.
                    for (int i = 0; i < types.length; i++) values[i] = toJava(i < args.length ? args[i] : Undefined.instance, types[i]);
                    Object result = m.invoke(target, values);
                    // A void or null result becomes undefined; numbers, booleans and strings pass
                    // through; any other object becomes its toString.
                    return result == null ? Undefined.instance : result instanceof Number || result instanceof Boolean
                            || result instanceof String ? result : result.toString();
                }));
            }
            ScriptableObject.putProperty(window, entry.getKey(), bridge);
        }
        // Applied only when the page's navigator has a geolocation object; otherwise geolocation
        // is left as HtmlUnit provides it.
        Object navigator = ScriptableObject.getProperty(window, "navigator");
        Object geolocation = navigator instanceof Scriptable ? ScriptableObject.getProperty((Scriptable) navigator, "geolocation") : null;
        if (geolocation instanceof Scriptable) {
            BaseFunction ask = function(window, (self, args) -> {
                Function success = args.length > 0 && args[0] instanceof Function ? (Function) args[0] : null;
                Function error = args.length > 1 && args[1] instanceof Function ? (Function) args[1] : null;
                main.post(() -> locate(success, error));
                // Both functions ask once and return 1 as the id, so watchPosition gives a single
                // answer and is not repeated.
                return 1;
            });
            Scriptable prototype = ((Scriptable) geolocation).getPrototype();
            // Set on the prototype, so every geolocation object of the page uses these functions.
            ScriptableObject.putProperty(prototype, "getCurrentPosition", ask);
            ScriptableObject.putProperty(prototype, "watchPosition", ask);
        }
        // window.close() closes a window that a page opened, or one that holds a single page: the chrome client's onCloseWindow.
        ScriptableObject.putProperty(window, "close", function(window, (self, args) -> {
            // A page that was opened by a page, or a web view holding one entry, can be closed;
            // any other web view ignores window.close().
            if (opened || history.size() == 1) main.post(() -> chrome().onCloseWindow(view));
            return Undefined.instance;
        }));
        // An element's requestFullscreen() and the document's exitFullscreen().
        ScriptableObject.putProperty(prototype(window, "Element"), "requestFullscreen", function(window, (self, args) -> {
            // The function's this is the element's scriptable, from which the DOM element is
            // taken.
            DomElement element = (DomElement) ((org.htmlunit.javascript.HtmlUnitScriptable) self).getDomNodeOrDie();
            main.post(() -> fullscreen(element));
            return Undefined.instance;
        }));
        ScriptableObject.putProperty(prototype(window, "Document"), "exitFullscreen", function(window, (self, args) -> {
            // The element shown at call time is captured; if full screen has since moved to
            // another element or ended, exitFullscreen ignores it.
            DomElement shown = fullscreen;
            main.post(() -> exitFullscreen(shown, true));
            return Undefined.instance;
        }));
    }

    private static Scriptable prototype(Scriptable window, String constructor) {
        // For example, window.Element.prototype, so every element gets the function.
        return (Scriptable) ScriptableObject.getProperty((Scriptable) ScriptableObject.getProperty(window, constructor), "prototype");
    }

    // ---- windows and full screen ----

    /**
     * A window that the page opens (a link's target="_blank", window.open): where the web view supports multiple windows,
     * the chrome client's onCreateWindow gets a transport message, and the page loads in the web view that it hands back;
     * otherwise the page loads in this web view, as a link does.
     */
    private void open(String url, boolean gesture) {
        // Without multiple windows, the opened page is treated as a link: the client may take it,
        // otherwise it loads here as a new entry.
        if (!view.getSettings().supportMultipleWindows()) {
            if (!client().shouldOverrideUrlLoading(view, request(url, true))) load(url, null, null, -1);
            return;
        }
        WebView.WebViewTransport transport = view.new WebViewTransport();
        // The message's handler runs when the app sends the message, after it has placed the new
        // WebView in the transport; the new view loads the address and is marked opened so
        // window.close() works there.
        Message created = Message.obtain(new Handler(Looper.getMainLooper(), m -> {
            // If the app sent the message without placing a WebView in the transport, nothing
            // loads.
            if (transport.getWebView() == null) return true;
            WebEngine window = org.robolectric.shadow.api.Shadow.extract(transport.getWebView());
            window.opened = true;
            window.load(url, null, null, -1);
            return true;
        }), 0, transport);
        // A chrome client that declines is only logged; the address goes nowhere.
        if (!chrome().onCreateWindow(view, false, gesture, created)) System.out.println("> web view: no window for " + url);
    }

    /** The page's element in full screen: the chrome client shows a view that stands for it, until one of them ends it. */
    private void fullscreen(DomElement element) {
        // One element at a time, and it must belong to the page shown now.
        if (fullscreen != null || element.getPage() != page) return;
        fullscreen = element;
        // The page's state and event change before onShowCustomView, so the page hears of full
        // screen first.
        fullscreenChanged();
        System.out.println("> web view: full screen " + element.getTagName() + (element.getId().isEmpty() ? "" : "#" + element.getId()));
        android.widget.FrameLayout shown = new android.widget.FrameLayout(view.getContext());
        shown.setBackgroundColor(android.graphics.Color.BLACK);
        // The callback posts an exit with byPage false, so ending from the app's side doesn't call
        // onHideCustomView back.
        chrome().onShowCustomView(shown, () -> main.post(() -> exitFullscreen(element, false)));
    }

    /** Full screen ends, and the page hears of it; where the page ends it (document.exitFullscreen()), the chrome client hides its view. */
    private void exitFullscreen(DomElement element, boolean byPage) {
        // A stale or missing element is ignored, so a second exit for the same element does
        // nothing.
        if (element == null || fullscreen != element) return;
        fullscreen = null;
        fullscreenChanged();
        System.out.println("> web view: full screen ends");
        if (byPage) chrome().onHideCustomView();
    }

    /** The page's document.fullscreenElement, and its fullscreenchange event. */
    private void fullscreenChanged() {
        if (page == null) return;
        // An element from another page reads as null.
        ScriptableObject.putProperty((Scriptable) page.getScriptableObject(), "fullscreenElement",
                fullscreen == null || fullscreen.getPage() != page ? null : fullscreen.getScriptableObject());
        page.executeJavaScript("document.dispatchEvent(new Event('fullscreenchange'))");
    }

    private interface Call {
        Object call(Scriptable self, Object[] args) throws Exception;
    }

    private static BaseFunction function(Scriptable scope, Call body) {
        // Wraps a Call as a Rhino function. An exception from a reflected call is unwrapped to its
        // cause, and every failure is rethrown as an IllegalStateException.
        BaseFunction f = new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable s, Scriptable thisObj, Object[] args) {
                try {
                    return body.call(thisObj, args);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // A scope and the function prototype make the object behave as a JavaScript function, with
        // call and apply.
        f.setParentScope(scope);
        f.setPrototype(ScriptableObject.getFunctionPrototype(scope));
        return f;
    }

    private static Object toJava(Object value, Class<?> type) {
        // null or undefined gives null for objects, false for boolean and 0 for numbers. Casts
        // truncate: "3.9" becomes 3.9, then 3 for int.
        boolean none = value == null || value instanceof Undefined;
        if (type == String.class) return none ? null : Context.toString(value);
        if (type == boolean.class) return !none && Context.toBoolean(value);
        double n = none ? 0 : Context.toNumber(value);
        if (type == int.class) return (int) n;
        if (type == long.class) return (long) n;
        if (type == float.class) return (float) n;
        if (type == double.class) return n;
        return none ? null : value;
    }

    /**
     * The page asked where the phone is: the chrome client's prompt decides for its origin (an answer
     * kept by "retain" decides without it), and the page hears the phone's last known place, or an error.
     */
    private void locate(Function success, Function error) {
        if (page == null) return;
        HtmlPage asking = page;
        URL u = asking.getUrl();
        String origin = u.getProtocol() + "://" + u.getHost() + (u.getPort() < 0 ? "" : ":" + u.getPort()) + "/";
        // Posted, so the page gets its answer on the main looper. A retained answer is stored even
        // if the page has changed since; the page only hears back if it is still the one that
        // asked.
        GeolocationPermissions.Callback answer = (o, allow, retain) -> main.post(() -> {
            if (retain) GEOLOCATION.put(o, allow);
            if (page != asking) return;
            android.location.LocationManager lm = (android.location.LocationManager)
                    RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
            // Only an allowed request reads the GPS provider's last known location.
            android.location.Location at = allow ? lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER) : null;
            if (at != null && success != null) {
                callback(success, "({coords:{latitude:" + at.getLatitude() + ",longitude:" + at.getLongitude()
                        + ",accuracy:" + at.getAccuracy() + "},timestamp:" + at.getTime() + "})");
            } else if (error != null) {
                // Codes 1 and 2 are the Geolocation API's permission-denied and
                // position-unavailable.
                callback(error, allow ? "({code:2,message:'Position unavailable'})" : "({code:1,message:'User denied Geolocation'})");
            }
        });
        if (GEOLOCATION.containsKey(origin)) {
            // A retained answer is replayed without a prompt, with retain false so it is not
            // stored again.
            answer.invoke(origin, GEOLOCATION.get(origin), false);
        } else {
            chrome().onGeolocationPermissionsShowPrompt(origin, answer);
        }
    }

    private void callback(Function f, String argument) {
        // The literal is evaluated on the page so the argument is a real JavaScript object; the
        // function is then called with the window as this.
        Object value = page.executeJavaScript(argument).getJavaScriptResult();
        page.executeJavaScriptFunction(f, page.getEnclosingWindow().getScriptableObject(), new Object[]{value}, page.getDocumentElement());
    }

    // ---- scripts ----

    @Implementation
    protected void evaluateJavascript(String script, android.webkit.ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        // Posted, so the callback gets the JSON string only after the test runs the looper.
        main.post(() -> {
            String result = run(script);
            if (callback != null) callback.onReceiveValue(result);
        });
    }

    /** Runs a script on the page; its value as JSON, "null" when it has none or there is no page. */
    private String run(String script) {
        if (page == null) return "null";
        // The script is passed as a quoted string to indirect eval, so it runs in global scope.
        // For example, "1+1" gives "2", "'a'" gives "\"a\"", and undefined gives null, which
        // returns "null".
        Object result = page.executeJavaScript("(function(r){return r===undefined?null:JSON.stringify(r);})((0,eval)("
                + JSONObject.quote(script) + "))").getJavaScriptResult();
        // Rhino may return a string as a non-String CharSequence, hence toString.
        return result instanceof CharSequence ? result.toString() : "null";
    }

    // ---- find in page ----

    @Implementation
    protected void setFindListener(WebView.FindListener listener) {
        findListener = listener;
    }

    @Implementation
    protected void findAllAsync(String find) {
        main.post(() -> {
            String text = text(view);
            matches = 0;
            if (text != null && find != null && !find.isEmpty()) {
                String haystack = text.toLowerCase(Locale.ROOT);
                String needle = find.toLowerCase(Locale.ROOT);
                // Matches are counted case-insensitively and without overlap. For example, "aa" in
                // "aaaa" counts 2, at 0 and 2.
                for (int at = haystack.indexOf(needle); at >= 0; at = haystack.indexOf(needle, at + needle.length())) matches++;
            }
            // The listener always hears the first match as active, with counting done.
            activeMatch = 0;
            found();
        });
    }

    @Implementation
    protected void findNext(boolean forward) {
        if (matches == 0) return;
        // The index wraps both ways. For example, with 3 matches at 0, going backward gives
        // (0+2)%3 = 2.
        activeMatch = (activeMatch + (forward ? 1 : matches - 1)) % matches;
        main.post(this::found);
    }

    @Implementation
    protected void clearMatches() {
        // Only the count is reset; the listener is not told.
        matches = 0;
    }

    private void found() {
        if (findListener != null) findListener.onFindResultReceived(activeMatch, matches, true);
    }

    /** The text of the page a web view shows, or null. */
    public static String text(WebView webView) {
        HtmlPage p = ((WebEngine) org.robolectric.shadow.api.Shadow.extract(webView)).page;
        // null for no page or a page without a body, such as an image.
        return p == null || p.getBody() == null ? null : p.getBody().asNormalizedText();
    }

    // ---- touch and hit test ----

    /** A long click of the engine's view is the view's own (its context menu). */
    @Implementation(methodName = "performLongClick")
    protected boolean longClick() {
        // Runs View's own performLongClick on the view, skipping WebView's version of it.
        return org.robolectric.shadow.api.Shadow.directlyOn(view, android.view.View.class, "performLongClick");
    }

    /** The engine's view takes the place that its parent lays out for it. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return org.robolectric.shadow.api.Shadow.directlyOn(view, android.view.View.class, "setFrame",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, left),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, top),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, right),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, bottom));
    }

    /**
     * What a finger on the web view does without a page's layout: held past the long-press time, a long
     * click (the context menu), as the engine gives it.
     */
    @Implementation(methodName = "onTouchEvent")
    protected boolean touch(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down's time marks this press. The delayed check fires only if no up, cancel
                // or newer down replaced it before the long-press timeout.
                touchDown = event.getEventTime();
                long at = touchDown;
                main.postDelayed(() -> {
                    if (touchDown == at) {
                        touchDown = -1;
                        view.performLongClick();
                    }
                }, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchDown = -1;
                break;
            default:
                break;
        }
        // Every event is consumed, so the view's parents never see the finger.
        return true;
    }

    /**
     * A tap on the element of the page that a CSS selector names: its click, as the page handles it; a file
     * field's asks the chrome client's file chooser.
     */
    public static void click(WebView webView, String selector) throws IOException {
        WebEngine engine = org.robolectric.shadow.api.Shadow.extract(webView);
        DomElement element = engine.element(selector);
        // Set only while the click runs, so a window that its handlers open reports a user
        // gesture; finally clears it even if the click throws.
        engine.gesture = true;
        try {
            element.click();
        } finally {
            engine.gesture = false;
        }
        // The chooser is asked after the page's own click handlers have run.
        if (element instanceof HtmlFileInput) engine.choose((HtmlFileInput) element);
    }

    /**
     * The file chooser of a file field: the chrome client shows it (or the field gets nothing), and the files
     * that its callback answers, once, become the field's, with its input and change events.
     */
    private void choose(HtmlFileInput field) {
        // A one-element array serves as a mutable flag inside the lambda; a second answer throws.
        boolean[] answered = new boolean[1];
        android.webkit.ValueCallback<Uri[]> callback = uris -> {
            if (answered[0]) throw new IllegalStateException("The file chooser was answered twice");
            answered[0] = true;
            main.post(() -> {
                // A cancelled answer gives nothing, and a field from a page that is no longer
                // shown is left alone.
                if (uris == null || field.getPage() != page) return;
                java.io.File[] files = new java.io.File[uris.length];
                // Each Uri's path is taken as a file path.
                for (int i = 0; i < uris.length; i++) files[i] = new java.io.File(uris[i].getPath());
                System.out.println("> web view: file field gets " + java.util.Arrays.toString(files));
                field.setFiles(files);
                field.fireEvent("input");
                field.fireEvent("change");
            });
        };
        String accept = field.getAttribute("accept").trim();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return field.hasAttribute("multiple") ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return accept.isEmpty() ? new String[0] : accept.split("\\s*,\\s*"); }
            @Override public boolean isCaptureEnabled() { return field.hasAttribute("capture"); }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public android.content.Intent createIntent() {
                android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT)
                        .addCategory(android.content.Intent.CATEGORY_OPENABLE);
                String[] types = getAcceptTypes();
                intent.setType(types.length == 1 && types[0].contains("/") ? types[0] : "*/*");
                if (getMode() == MODE_OPEN_MULTIPLE) intent.putExtra(android.content.Intent.EXTRA_ALLOW_MULTIPLE, true);
                return intent;
            }
        };
        // A client that shows no chooser counts as a cancel, so the field gets nothing and the
        // callback is answered once.
        if (!chrome().onShowFileChooser(view, callback, params)) callback.onReceiveValue(null);
    }

    /** The engine's reading of a file picker's answer: the chosen files' addresses, or null when it was cancelled. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class FileChooserResult {
        @Implementation
        protected static Uri[] parseResult(int resultCode, android.content.Intent data) {
            // A cancelled pick or an empty result gives null.
            if (resultCode != android.app.Activity.RESULT_OK || data == null) return null;
            // Several picked files arrive as clip data, which takes precedence over the single
            // data Uri.
            if (data.getClipData() != null) {
                Uri[] uris = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < uris.length; i++) uris[i] = data.getClipData().getItemAt(i).getUri();
                return uris;
            }
            return data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }

    /** The engine's cookie store: Robolectric's, accepting cookies until the app says otherwise, as a phone's does. */
    @Implements(android.webkit.CookieManager.class)
    public static class Cookies extends org.robolectric.shadows.ShadowCookieManager {
        private static android.webkit.CookieManager made;

        @Implementation
        protected static android.webkit.CookieManager getInstance() {
            android.webkit.CookieManager store = org.robolectric.shadows.ShadowCookieManager.getInstance();
            // Cookies are switched on only when getInstance hands back a different store than last
            // time. The app's later setAcceptCookie(false) therefore sticks for that store.
            if (store != made) store.setAcceptCookie(true);
            made = store;
            return store;
        }
    }

    /**
     * The engine's icon database, as a phone's web view gives it: a page's icon goes to the chrome client
     * (onReceivedIcon) and none is kept here, so opening, asking for, keeping or removing icons does nothing.
     */
    @Implements(android.webkit.WebIconDatabase.class)
    public static class IconDatabase {
        /**
         * One shared instance, with every operation doing nothing.
         */
        private static final android.webkit.WebIconDatabase ICONS = new android.webkit.WebIconDatabase() {
            @Override public void open(String path) { }
            @Override public void close() { }
            @Override public void removeAllIcons() { }
            @Override public void requestIconForPageUrl(String url, IconListener listener) { }
            @Override public void bulkRequestIconForPageUrl(android.content.ContentResolver resolver, String where, IconListener listener) { }
            @Override public void retainIconForPageUrl(String url) { }
            @Override public void releaseIconForPageUrl(String url) { }
        };

        @Implementation
        protected static android.webkit.WebIconDatabase getInstance() {
            return ICONS;
        }
    }

    /**
     * Names the element of the page under the finger (a CSS selector), for the hit test of a long press:
     * a link, an image, or an image in a link.
     */
    public static void press(WebView webView, String selector) {
        WebEngine engine = org.robolectric.shadow.api.Shadow.extract(webView);
        DomElement element = engine.element(selector);
        engine.pressed = element;
        DomElement link = element;
        // Walks up to the nearest link that has an href; an element outside any link leaves link
        // null.
        while (link != null && !("a".equals(link.getTagName()) && link.hasAttribute("href"))) {
            link = link.getParentNode() instanceof DomElement ? (DomElement) link.getParentNode() : null;
        }
        boolean image = "img".equals(element.getTagName());
        String href = link == null ? null : engine.absolute(link.getAttribute("href"));
        String src = image ? engine.absolute(element.getAttribute("src")) : null;
        int type;
        String extra;
        // An image wins over its link: an img inside a link with an href gives
        // SRC_IMAGE_ANCHOR_TYPE with the img's src, not the href.
        if (image) {
            type = link != null ? WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE : WebView.HitTestResult.IMAGE_TYPE;
            extra = src;
        } else if (href != null && href.startsWith("tel:")) {
            type = WebView.HitTestResult.PHONE_TYPE;
            // The scheme is cut off and the rest percent-decoded; for example, "tel:%2B1" gives
            // "+1".
            extra = Uri.decode(href.substring(4));
        } else if (href != null && href.startsWith("mailto:")) {
            type = WebView.HitTestResult.EMAIL_TYPE;
            extra = Uri.decode(href.substring(7));
        } else if (href != null) {
            type = WebView.HitTestResult.SRC_ANCHOR_TYPE;
            extra = href;
        } else {
            // Without a link or image, only input and textarea count as fields; anything else is
            // UNKNOWN_TYPE.
            boolean field = element.getTagName().equals("input") || element.getTagName().equals("textarea");
            type = field ? WebView.HitTestResult.EDIT_TEXT_TYPE : WebView.HitTestResult.UNKNOWN_TYPE;
            extra = null;
        }
        engine.setHitTestResult(createHitTestResult(type, extra));
    }

    /** The element of the shown page that a CSS selector names. */
    private DomElement element(String selector) {
        DomElement element = page == null ? null : page.querySelector(selector);
        // Throws both when no page is shown and when nothing matches.
        if (element == null) throw new IllegalArgumentException("No element " + selector + " on the page");
        return element;
    }

    private String absolute(String href) {
        try {
            // Resolved against the shown page's address, so page must not be null. An href that
            // cannot be resolved is returned unchanged.
            return page.getFullyQualifiedUrl(href).toString();
        } catch (MalformedURLException e) {
            return href;
        }
    }

    /** The link and image of the pressed element: its href, the link's title (or text) and the image's src. */
    @Implementation
    protected void requestFocusNodeHref(Message msg) {
        if (msg == null) return;
        DomElement link = pressed;
        // Unlike press, any ancestor a counts here, even one without an href, whose href then
        // reads as empty.
        while (link != null && !"a".equals(link.getTagName())) {
            link = link.getParentNode() instanceof DomElement ? (DomElement) link.getParentNode() : null;
        }
        Bundle data = msg.getData();
        data.putString("url", link == null ? "" : absolute(link.getAttribute("href")));
        // The link's title attribute, or else its visible text; src is filled only when the
        // pressed element itself is an img.
        data.putString("title", link == null ? "" : link.hasAttribute("title") ? link.getAttribute("title") : link.asNormalizedText());
        data.putString("src", pressed != null && "img".equals(pressed.getTagName()) ? absolute(pressed.getAttribute("src")) : "");
        // The filled message goes to its own target handler, which reads url, title and src from
        // the bundle.
        msg.sendToTarget();
    }
}
