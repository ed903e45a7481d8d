/*
 * Drives a WebView that loads a page, then turns the page's list urls into feed items. `loadData`
 * or `justLoad` starts the load and a 30 second timeout. When the page finishes, instructions from
 * the subclass are fetched and a script is injected. `LoaderHandler` then receives list urls as
 * `MSG_NEW_LIST_ITEM_URL` messages, has `loadItems` parse them on a computation thread, and
 * collects the results. Outcomes reach the caller's `Callback` through `LoadListener`. The
 * `loading` flag blocks overlapping loads, and a parse error moves to the next instruction plan
 * and retries.
 */
package miui.globalbrowser.news.webconverter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miui.globalbrowser.common.retrofit.error.EmptyException;
import miui.globalbrowser.common.retrofit.error.NetworkException;
import miui.globalbrowser.common.retrofit.error.NoNetworkException;
import miui.globalbrowser.common.retrofit.error.ParseException;
import miui.globalbrowser.common.retrofit.error.ResponseThrowable;
import miui.globalbrowser.common.retrofit.error.TimeOutException;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.http.ResponseCode;
import miui.globalbrowser.common_business.enhancewebview.RenderProcessWebViewClient;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.news.model.feed.ListItem;

public abstract class BaseConverterPresenter<T extends BaseConverterData> {
    protected CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Set to null by `destroy`. `fail` checks for null before evaluating script on it.
     */
    protected WebView webView;

    /**
     * Wraps the caller's `Callback`. It is null until `setLoadListener` runs and again after
     * `destroy`, and every use checks for null first.
     */
    protected LoadListener loadListener;
    protected String url;
    protected String pageName;

    /**
     * True from the start of a load until success, fail, complete, or until instructions arrive
     * for the finished page. `loadData` and `justLoad` refuse to start while it is set.
     */
    protected boolean loading;

    /**
     * Tells `MSG_RETRY` which entry point to call again. It is cleared after
     * `MSG_DOWNLOAD_COMPLETE`.
     */
    protected boolean justLoad;
    /**
     * Urls passed to `justLoad` accumulate here until a `loadData` call with reset clears them.
     */
    protected Set<String> extraUrls = new HashSet<>();
    /**
     * Video ids already handed out, so a later page does not repeat a video.
     */
    protected Set<String> loadedIds = new HashSet<>();
    protected LoaderHandler handler;
    /**
     * The current plans from `fetchInstructions`. It becomes null after a fetch failure, which
     * stops plan retries in `fail`.
     */
    protected T instructions;
    /**
     * Set once instructions arrive for the current page and cleared on each page start, so a
     * repeated finish callback does not fetch and inject again.
     */
    private boolean pageFinished;

    /**
     * JavaScript and DOM storage are enabled because the injected scripts run inside the page.
     */
    public BaseConverterPresenter(WebView webView) {
        this.webView = webView;
        this.webView.setWebViewClient(new PresenterWebViewClient());
        WebSettings settings = this.webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        handler = createHandler();
    }

    /**
     * Parses each url and sends every non-empty list to the handler on the main thread. The
     * completion callback then posts `MSG_DOWNLOAD_COMPLETE` to the same queue after all the
     * lists, so the results include every list. Any exception resets the handler, reports a
     * `ParseException`, and ends the stream without a completion message.
     */
    private void loadItems(List<UrlTask> urlTasks) {
        Log.d("YTMList", "task count " + urlTasks.size());
        // Takes a copy because the handler may clear the original list on the main thread while
        // parsing runs.
        disposables.add(Observable.fromIterable(new ArrayList<>(urlTasks))
            .map(v -> parseList(v.url))
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(databeans -> {
                if (!databeans.isEmpty()) {
                    Log.d("YTMList", "consume " + databeans.size());
                    Message message = Message.obtain();
                    message.what = LoaderHandler.MSG_LIST_ITEMS_DONE;
                    message.obj = databeans;
                    handler.sendMessage(message);
                }
            }, throwable -> {
                handler.reset();
                if (loadListener != null) {
                    Log.d("YTMList", "exception " + throwable.getMessage());
                    loadListener.fail(new ParseException());
                }
            }, () -> onLoadComplete()));
    }

    protected LoaderHandler createHandler() {
        return new LoaderHandler(Looper.getMainLooper(), BaseConverterPresenter.this);
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Loads a page without resetting state: extra urls are merged, but disposables, handler
     * results and WebView timers are left as they are. The urls are merged before the network
     * check, so they are kept even when there is no connection.
     */
    public void justLoad(String pageUrl, String pageName, Set<String> urls) {
        if (loading) {
            return;
        }

        if (urls != null) {
            extraUrls.addAll(urls);
        }

        if (checkNetwork()) {
            return;
        }

        loading = true;
        Log.d("YTMList", "justLoad " + pageUrl);
        justLoad = true;
        this.url = pageUrl;
        this.pageName = pageName;
        webView.loadUrl(pageUrl);
        startTimeout();
    }

    /**
     * Full reload. It drops pending work and collected results, optionally clears the extra urls,
     * and resumes WebView timers before loading. It is ignored while a load is running or when
     * there is no network.
     */
    public void loadData(String pageUrl, String pageName, boolean reset) {
        Log.d("YTMList", "loadData " + pageUrl + " " + reset);
        if (loading || checkNetwork()) {
            Log.d("YTMList", "loadData return");
            return;
        }
        loading = true;
        justLoad = false;
        this.url = pageUrl;
        this.pageName = pageName;
        if (reset) {
            extraUrls.clear();
        }
        // Disposes subscriptions from the previous load so their results cannot reach this load's
        // handler. The composite stays usable afterwards.
        disposables.clear();
        handler.reset();
        // `resumeTimers` acts on every WebView in the process, not only this one.
        webView.resumeTimers();
        webView.loadUrl(pageUrl);
        startTimeout();
    }

    // Returns true when there is no network; the listener is then told about it.
    protected boolean checkNetwork() {
        boolean check = NetworkUtil.hasNetwork(AppInfo.getAppContext());
        if (!check) {
            if (loadListener != null) {
                Log.d("YTMList", "no connection");
                loadListener.fail(new NoNetworkException());
            }
        }
        return !check;
    }

    /**
     * Queued behind any `MSG_LIST_ITEMS_DONE` already sent, because both go through the same
     * main-thread queue in order.
     */
    protected void onLoadComplete() {
        Log.d("YTMList", "complete");
        handler.sendEmptyMessage(LoaderHandler.MSG_DOWNLOAD_COMPLETE);
    }

    /**
     * Runs on a computation thread. An empty list adds nothing, and an exception fails the whole
     * batch.
     */
    abstract protected List<ListItem> parseList(String url);

    private static class UrlTask {
        String url;
        UrlTask(String url) {
            this.url = url;
        }
    }

    /**
     * Main-thread state for one load. Each url message adds a task and posts `MSG_TASK_COMPLETE`,
     * but only the first of those starts parsing. Example: if three url messages are queued back
     * to back, all three tasks are added before the first `MSG_TASK_COMPLETE`, which parses all
     * three. The other two are ignored, and later urls are dropped until `reset`.
     */
    public static class LoaderHandler extends Handler {
        static final int MSG_DOWNLOAD_COMPLETE = 1;
        static final int MSG_LIST_ITEMS_DONE = 2;
        static final int MSG_LIST_TIMEOUT = 3;
        static final int MSG_NEW_LIST_ITEM_URL = 4;
        static final int MSG_TASK_COMPLETE = 5;
        static final int MSG_RETRY = 6;
        static final int MSG_COMPLETE = 7;
        List<UrlTask> urlTasks = new ArrayList<>();
        /**
         * True once parsing has started for this load. It blocks new urls and a second parse
         * start.
         */
        private boolean listComplete;
        List<ListItem> results = new ArrayList<>();

        protected BaseConverterPresenter presenter;

        protected LoaderHandler(Looper looper, BaseConverterPresenter presenter) {
            super(looper);
            this.presenter = presenter;
        }

        /**
         * Pending messages are left in the queue, so a queued `MSG_LIST_ITEMS_DONE` can still add
         * to `results` after a reset.
         */
        private void reset() {
            results.clear();
            urlTasks.clear();
            listComplete = false;
        }

        /**
         * Removes every pending message, including the timeout, and drops the presenter so
         * handlers that run later do nothing.
         */
        void release() {
            removeCallbacksAndMessages(null);
            presenter = null;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TASK_COMPLETE:
                    if (listComplete) {
                        break;
                    }
                    listComplete = true;
                    if (presenter != null) {
                        presenter.loadItems(urlTasks);
                    }
                    break;
                case MSG_LIST_ITEMS_DONE:
                    List<ListItem> data = (List<ListItem>) msg.obj;
                    results.addAll(data);
                    break;
                // The timeout goes through `fail`, which also cancels the timeout and clears
                // `loading`.
                case MSG_LIST_TIMEOUT:
                    if (presenter != null && presenter.loadListener != null) {
                        presenter.loadListener.fail(new TimeOutException());
                    }
                    reset();
                    break;
                case MSG_DOWNLOAD_COMPLETE:
                    if (presenter != null) {
                        if (presenter.loadListener != null) {
                            Log.d("YTMList", "callback " + results.size());
                            // Having no items at all is reported as an error rather than an empty
                            // success.
                            if (results.isEmpty()) {
                                presenter.loadListener.fail(new EmptyException());
                            } else {
                                // The caller gets a copy, because `reset` clears `results` right
                                // after.
                                presenter.loadListener.success(new ArrayList<>(results));
                            }
                        }
                        presenter.justLoad = false;
                    }
                    reset();
                    break;
                case MSG_NEW_LIST_ITEM_URL:
                    if (listComplete) {
                        return;
                    }
                    String url = (String) msg.obj;
                    urlTasks.add(new UrlTask(url));
                    sendEmptyMessage(MSG_TASK_COMPLETE);
                    break;
                case MSG_RETRY:
                    Log.d("YTMList", "retry");
                    reset();
                    if (presenter != null) {
                        // Re-enters through the entry point that started the load. `loadData` is
                        // called with reset false so the extra urls survive. `fail` has already
                        // cleared `loading`, so the call is not rejected.
                        if (presenter.justLoad) {
                            presenter.justLoad(presenter.url, presenter.pageName, presenter.extraUrls);
                        } else {
                            presenter.loadData(presenter.url, presenter.pageName, false);
                        }
                    }
                    break;
                case MSG_COMPLETE:
                    if (presenter != null && presenter.loadListener != null) {
                        // Ends the load through the listener, which cancels the timeout and clears
                        // `loading`.
                        presenter.loadListener.complete();
                    }
                    break;
            }
        }
    }

    /**
     * No scheduler is applied where this is subscribed, so the callbacks run on whatever thread
     * the returned Observable emits on.
     */
    protected abstract Observable<T> fetchInstructions();

    /**
     * The presenter must not be reused afterwards. The handler has no presenter, `webView` is
     * null, and the disposed composite immediately disposes anything added later.
     */
    public void destroy() {
        if (loadListener != null) {
            loadListener.detach();
        }
        loadListener = null;
        disposables.dispose();
        handler.release();
        webView = null;
    }

    /**
     * Replaces the wrapper without detaching the previous one.
     */
    public void setLoadListener(Callback listener) {
        loadListener = new LoadListener(listener);
    }

    abstract protected void injectScript(WebView webView);

    private class PresenterWebViewClient extends RenderProcessWebViewClient {
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap icon) {
            super.onPageStarted(webView, url, icon);
            Log.d("YTMList", "onPageStart " + url);
            pageFinished = false;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            if (pageFinished) {
                return;
            }
            Log.d("YTMList", "onPageFinished " + url);
            // On success, stores the plans, injects the script and clears `loading`, so a new load
            // may start while urls and parsing are still pending. On failure, `instructions`
            // becomes null and `pageFinished` stays false, so the next finish event tries again.
            disposables.add(fetchInstructions()
                .subscribe(instruction -> {
                    instructions = instruction;
                    injectScript(webView);
                    loading = false;
                    pageFinished = true;
                }, t -> {
                    Log.d("YTMList", "page finished no instructions");
                    instructions = null;
                    if (loadListener != null) {
                        loadListener.fail(t);
                    }
                })
            );
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webView, request, error);
            // Counts errors from any resource, but only while a load is in progress.
            if (loadListener != null && loading) {
                loadListener.fail(new NetworkException());
            }
        }

        @Override
        public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(webView, request, errorResponse);
            // Limited to the main frame so a failing sub-resource does not end the load.
            if (loadListener != null && loading && request.isForMainFrame()) {
                Log.d("YTMList", "onReceivedHttpError");
                loadListener.fail(new NetworkException());
            }
        }
    }

    /**
     * Every outcome cancels the timeout and clears `loading` before the caller is told.
     */
    public class LoadListener {
        private Callback listener;

        LoadListener(Callback listener) {
            this.listener = listener;
        }

        void detach() {
            this.listener = null;
        }

        public void complete() {
            cancelTimeout();
            loading = false;
            if (listener != null) {
                listener.onComplete();
            }
        }

        void success(List<ListItem> result) {
            cancelTimeout();
            loading = false;

            if (listener != null) {
                listener.onSuccess(result);
            }
        }

        /**
         * A `ResponseThrowable` with `PARSE_ERROR` first tries the next plan. If one exists,
         * `MSG_RETRY` is posted and the caller hears nothing. With no plan left, the page body is
         * sent to analytics as `parse_error` along with the url, and the caller gets the error.
         * Any other throwable reaches the caller as an `EmptyException`.
         */
        public void fail(Throwable t) {
            cancelTimeout();
            loading = false;
            if (t instanceof ResponseThrowable) {
                ResponseThrowable responseThrowable = (ResponseThrowable) t;
                if (responseThrowable.code == ResponseCode.PARSE_ERROR) {
                    // try the next instruction plan before giving up
                    if (instructions != null && instructions.hasNextPlan()) {
                        instructions.nextPlan();
                        handler.sendEmptyMessage(LoaderHandler.MSG_RETRY);
                        return;
                    }
                    if (webView != null) {
                        WebViewUtils.evaluateJavascript(webView, "javascript:document.getElementsByTagName('body')[0].innerHTML", s -> {
                            Log.d("YTMList", s);
                            // Only a non-empty body result is tracked.
                            if (!TextUtils.isEmpty(s)) {
                                Map<String, String> map = new HashMap<>();
                                map.put("content", s);
                                map.put("url", url);
                                Analytics.trackWithParams("parse_error", map);
                            }
                        });
                    }
                }
                if (listener != null) {
                    Log.e("YTMList", "failed " + responseThrowable.message);
                    listener.onError(responseThrowable);
                }
            } else {
                if (listener != null) {
                    listener.onError(new EmptyException());
                }
            }
        }

        /**
         * Only the timeout message is removed; other queued messages still run.
         */
        public void cancelTimeout() {
            Log.d("YTMList", "unsetTimeOut ");
            handler.removeMessages(LoaderHandler.MSG_LIST_TIMEOUT);
        }
    }

    public interface Callback {
        void onSuccess(List<ListItem> datas);

        void onError(ResponseThrowable throwable);

        void onComplete();
    }

    /**
     * Fires `MSG_LIST_TIMEOUT` after 30000 ms unless success, fail or complete cancels it first.
     */
    protected void startTimeout() {
        Log.d("YTMList", "setTimeOut");
        handler.sendEmptyMessageDelayed(LoaderHandler.MSG_LIST_TIMEOUT, 30000);
    }
}
