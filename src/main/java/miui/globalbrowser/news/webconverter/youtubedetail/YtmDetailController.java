/*
 * Loads a video page in a WebView, extracts a list of videos through a config script, and reports
 * the videos, owner details and failures to a DetailListener. load starts the page and a 15-second
 * stall timer. When the page finishes, the detail config for sourceUrl is fetched off the main
 * thread and its script is injected; the script then posts JSON back through DetailJsBridge.
 * DetailCallbacks wraps the listener and cancels the timer; on a parse failure it moves to the
 * next plan and retries the same url through DetailHandler. release tears down the WebView only if
 * this controller created it, and detaches the handler.
 */
package miui.globalbrowser.news.webconverter.youtubedetail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.retrofit.error.NoNetworkException;
import miui.globalbrowser.common.retrofit.error.ParseException;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.news.webconverter.YTMWebView;
import miui.globalbrowser.news.webconverter.ConverterManager;
import miui.globalbrowser.news.data.ContentItem;
import miui.globalbrowser.news.webconverter.model.SubscribeInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YtmDetailController {
    private static final String TAG = "YTMDetail";
    public interface DetailListener {
        void onDetailsLoaded(List<ContentItem> list);

        void onError(boolean parseFailed);

        void onLoadStalled();

        void onOwnerInfo(SubscribeInfo info);
    }

    /**
     * Routes outcomes to the outside listener, clearing loading and the stall timer first where
     * needed. The wrapped callback is null when setListener was given null.
     */
    private class DetailCallbacks {
        private DetailListener callback;

        DetailCallbacks(DetailListener callback) {
            this.callback = callback;
        }

        private void cancelTimeout() {
            Log.d(TAG, "unsetTimeOut ");
            handler.removeMessages(DetailHandler.MSG_STALL);
        }

        public void onDetailsLoaded(List<ContentItem> items) {
            cancelTimeout();
            loading = false;
            if (callback != null) {
                callback.onDetailsLoaded(items);
            }
            // Scrolls only while the WebView is still held, since release clears it.
            if (webView != null) {
                WebViewUtils.loadUrl(webView, "javascript:window.scrollBy(0, 100)");
            }
        }

        /**
         * A stall report leaves loading set and the timer running.
         */
        public void onLoadStalled() {
            if (callback != null) {
                callback.onLoadStalled();
            }
        }

        /**
         * Only a parse failure tries another plan. When a next plan exists, it advances and posts
         * a retry instead of reporting. The listener hears onError only when plans run out or the
         * failure was not a parse failure.
         */
        public void onLoadFailed(boolean parseFailed) {
            cancelTimeout();
            // Cleared before any retry, so the load posted by MSG_RETRY is not refused as a stall.
            loading = false;
            if (parseFailed) {
                if (detailConfig != null && detailConfig.hasNextPlan()) {
                    detailConfig.nextPlan();
                    handler.sendEmptyMessage(DetailHandler.MSG_RETRY);
                    return;
                }
            }
            if (callback != null) {
                callback.onError(parseFailed);
            }
        }

        void onOwnerInfo(SubscribeInfo info) {
            if (callback != null) {
                Log.d(TAG, "updateOwnerInfo " + info.toString());
                callback.onOwnerInfo(info);
            }
        }
    }

    /**
     * Runs on the main looper. After detach, controller is null and pending messages are removed,
     * so late stall, retry or owner messages do nothing.
     */
    private static class DetailHandler extends Handler {
        static final int MSG_STALL = 1;
        static final int MSG_RETRY = 2;
        static final int MSG_OWNER_INFO = 3;

        YtmDetailController controller;

        DetailHandler(Looper looper, YtmDetailController controller) {
            super(looper);
            this.controller = controller;
        }

        void detach() {
            removeCallbacksAndMessages(null);
            controller = null;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_STALL:
                    if (controller != null && controller.listener != null) {
                        // A timeout counts as a non-parse failure, so it reports an error without
                        // switching plans.
                        controller.listener.onLoadFailed(false);
                    }
                    break;
                case MSG_RETRY:
                    if (controller != null) {
                        Log.d(TAG, "retry");
                        // Reloads currentUrl, the url of the last accepted load, which now runs
                        // with the advanced plan.
                        controller.load(controller.currentUrl);
                    }
                    break;
                case MSG_OWNER_INFO:
                    if (controller != null && controller.listener != null) {
                        SubscribeInfo info = (SubscribeInfo) msg.obj;
                        controller.listener.onOwnerInfo(info);
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Url of the last load that got past the guards; retries reload it.
     */
    private String currentUrl;

    private WebView webView;
    /**
     * True only when the constructor created the WebView; release destroys only a WebView this
     * controller created.
     */
    private boolean ownsWebView;
    private boolean loading;
    /**
     * Set on the first onPageFinished of a page and reset by onPageStarted, so the config fetch
     * and injection run at most once per page start.
     */
    private boolean pageInjected;

    /**
     * Cleared on each load, which drops parse or config work still pending from the previous page.
     * release disposes it for good.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    private DetailHandler handler;
    private DetailCallbacks listener;
    private DetailConfig detailConfig;
    /**
     * The url given at construction; this, not the loaded url, selects the detail config.
     */
    private String sourceUrl;
    private SubscribeInfo ownerInfo = new SubscribeInfo();

    /**
     * A null webView makes the controller create and own one. In both cases it replaces the
     * WebView's clients, turns on JavaScript and DOM storage, and registers the bridge that the
     * config script calls.
     */
    public YtmDetailController(Context context, String url, YTMWebView webView) {
        if (webView == null) {
            ownsWebView = true;
            this.webView = new YTMWebView(context);
        } else {
            ownsWebView = false;
            this.webView = webView;
        }

        this.webView.setWebViewClient(new DetailWebViewClient());
        this.webView.setWebChromeClient(new WebChromeClient());

        WebSettings settings = this.webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        this.webView.addJavascriptInterface(new DetailJsBridge(), "browser_youtube_detail_js_bridge");
        sourceUrl = url;
        handler = new DetailHandler(Looper.getMainLooper(), this);
    }

    /**
     * Parses on an io thread and delivers on the main thread. Under RxJava 2, a null from
     * parseDetails becomes an error rather than an item.
     */
    private Observable<List<ContentItem>> buildDetailObservable(final String data) {
        return Observable.<String>create(emitter -> {
            emitter.onNext(data);
            emitter.onComplete();
        })
        // parse data
        .map(this::parseDetails)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Every object entry becomes one video item, with no dedup or videoId check. An empty array
     * gives an empty list, and invalid JSON gives null.
     */
    private List<ContentItem> parseDetails(String data) {
        try {
            List<ContentItem> result = new ArrayList<>();
            JSONArray array = new JSONArray(data);
            int length = array.length();
            if (length == 0) {
                Log.d(TAG, "parseData empty array");
                return result;
            }
            for (int i = 0; i < length; ++i) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) {
                    Log.d(TAG, "parseData empty item");
                    continue;
                }
                ContentItem item = new ContentItem();
                item.setUrl(object.optString("url"));
                item.setImage(object.optString("image"));
                item.setVideoId(object.optString("videoId"));
                item.setDuration(object.optString("duration"));
                item.setTitle(object.optString("title"));
                // The subtitle puts provider and views on separate lines: "Channel" and "10K
                // views" give "Channel", a line break, then "10K views". With no views, the
                // trailing line break stays.
                StringBuilder builder = new StringBuilder();
                String provider = object.optString("provider");
                if (!TextUtils.isEmpty(provider)) {
                    builder.append(provider).append("\n");
                }
                String views = object.optString("views");
                if (!TextUtils.isEmpty(views)) {
                    builder.append(views);
                }
                if (builder.length() > 0) {
                    item.setSubtitle(builder.toString());
                }
                item.setType(ContentItem.TYPE_VIDEO);
                item.setLayoutType(1);
                result.add(item);
            }
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void startTimeout() {
        Log.d(TAG, "setTimeOut");
        // 15 * 1000 is 15000 ms. Unless a success or failure cancels it first, MSG_STALL then
        // reports a non-parse failure.
        handler.sendEmptyMessageDelayed(DetailHandler.MSG_STALL, 15 * 1000);
    }

    private void notifyOwnerInfoChanged() {
        if (ownerInfo.isValid()) {
            Message msg = Message.obtain();
            msg.what = DetailHandler.MSG_OWNER_INFO;
            msg.obj = ownerInfo;
            handler.sendMessage(msg);
        }
    }

    /**
     * A call made while loading is refused and reported as a stall. With no network, it reports a
     * non-parse failure. Both reports reach the listener only after setListener.
     */
    public void load(String url) {
        if (loading) {
            if (listener != null) {
                listener.onLoadStalled();
            }
            return;
        }
        if (!NetworkUtil.hasNetwork(AppInfo.getAppContext())) {
            if (listener != null) {
                Log.d(TAG, "canLoad");
                listener.onLoadFailed(false);
            }
            return;
        }
        Log.d(TAG, "load url " + url);
        loading = true;
        currentUrl = url;
        // Drops work from the previous page, so a late parse result cannot land on this load.
        disposables.clear();
        // resumeTimers restarts JavaScript timers, which apply to every WebView in the app, so a
        // page loaded after a pause can still run its scripts.
        webView.resumeTimers();
        webView.loadUrl(url);
        startTimeout();
    }

    /**
     * Clears the listener first so no callback fires afterward. A WebView this controller created
     * is removed from its parent, stopped and destroyed; one passed in is only dropped. Work later
     * added to the disposed set is disposed at once.
     */
    public void release() {
        listener = null;
        if (ownsWebView && webView != null) {
            ownsWebView = false;
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
        }
        webView = null;
        disposables.dispose();
        handler.detach();
    }

    /**
     * Wraps the listener; calling this again replaces the wrapper.
     */
    public void setListener(DetailListener listener) {
        this.listener = new DetailCallbacks(listener);
    }

    /**
     * Bridge methods run on a WebView background thread; parsing moves to io and results move to
     * the main thread.
     */
    private class DetailJsBridge {
        @JavascriptInterface
        public void parseHtml(String data) {
            // Both an error and a null list end as a parse failure, which can switch plan and
            // retry.
            disposables.add(buildDetailObservable(data).subscribe((items) -> {
                if (listener != null) {
                    if (items == null) {
                        listener.onLoadFailed(true);
                    } else {
                        Log.d(TAG, "new data " + items.size());
                        listener.onDetailsLoaded(items);
                    }
                }
            }, t -> {
                if (listener != null) {
                    listener.onLoadFailed(true);
                }
            }));
        }

        /**
         * Merges only non-empty strings and a present subscribed flag. Unlike the list presenter's
         * bridge, malformed JSON skips the notify.
         */
        @JavascriptInterface
        public void updateOwnerInfo(String json) {
            Log.d(TAG, "updateOwnerInfo " + json);
            try {
                JSONObject object = new JSONObject(json);
                if (!TextUtils.isEmpty(object.optString("link"))) {
                    ownerInfo.setLink(object.optString("link"));
                }
                String name = object.optString("name");
                if (!TextUtils.isEmpty(name)) {
                    ownerInfo.setName(name);
                }
                String subhead = object.optString("subhead");
                if (!TextUtils.isEmpty(subhead)) {
                    ownerInfo.setSubhead(subhead);
                }
                String profileIcon = object.optString("profileIcon");
                if (!TextUtils.isEmpty(profileIcon)) {
                    ownerInfo.setIcon(profileIcon);
                }
                if (object.has("subscribed")) {
                    ownerInfo.setSubscribed(object.optBoolean("subscribed", false));
                }
                notifyOwnerInfoChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @JavascriptInterface
        public void setProfileIcon(String src) {
            Log.d(TAG, "setProfileIcon " + src);
            ownerInfo.setIcon(src);
            notifyOwnerInfoChanged();
        }
    }

    private class DetailWebViewClient extends WebViewClient {
        /**
         * A failed config lookup is reported with parseFailed set only for ParseException, so
         * another plan is tried; NoNetworkException is reported as a plain failure.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (pageInjected) {
                return;
            }
            // Set before the async fetch, so further onPageFinished calls for the same page start
            // no second fetch.
            pageInjected = true;
            Log.d(TAG, "onPageFinished " + url);
            disposables.add(Observable.<DetailConfig>create(emitter -> {
                if (!NetworkUtil.hasNetwork(AppInfo.getAppContext())) {
                    emitter.onError(new NoNetworkException());
                } else {
                    DetailConfig detailConfig = ConverterManager.getInstance()
                            .getDetailConfig(sourceUrl);
                    if (detailConfig != null) {
                        emitter.onNext(detailConfig);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new ParseException());
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(detailConfig -> {
                YtmDetailController.this.detailConfig = detailConfig;
                injectJs(view);
                pageInjected = true;
            }, t -> {
                if (listener != null) {
                    listener.onLoadFailed(t instanceof ParseException);
                }
            }));
        }

        private void injectJs(WebView webView) {
            Log.d(TAG, "injectJS");
            // The script must evaluate to true; any other result counts as a parse failure.
            WebViewUtils.evaluateJavascript(webView, detailConfig.getDataJs, res -> {
                if (!TextUtils.equals(res, "true")) {
                    if (listener != null) {
                        listener.onLoadFailed(true);
                    }
                }
            });
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // A failed resource of any frame, not only the main frame, fails the load while
            // loading.
            if (loading && listener != null) {
                listener.onLoadFailed(false);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // HTTP errors fail the load only for the main frame.
            if (loading && listener != null && request.isForMainFrame()) {
                Log.d(TAG, "onReceivedHttpError");
                listener.onLoadFailed(false);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each new navigation re-arms injection for when that page finishes.
            pageInjected = false;
        }
    }
}
