/*
 * Connects whitelisted web pages to the native download flow. loadDownloaderScript checks the
 * remote flag, the user preference and the domain white list, then reads the script on an IO
 * thread and evaluates it in the WebView followed by enableDownloader(). The page talks back
 * through JsDownloadBridge, registered as the downloader JavaScript object by injectJsInterface;
 * its callbacks report analytics and pass photo or video info to JsDownloadHelper. M3U8 videos go
 * through loadDownloadInfo, which shows a loading dialog while ExtractorManager resolves the URL.
 * The singleton holds weak references from the last loadDownloaderScript call, and release
 * disposes pending work.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.jsdownloader.extractor.ExtractorManager;
import com.miui.org.chromium.chrome.browser.jsdownloader.extractor.LoadingDialog;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.ExceptionReporter;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.intent.UrlUtils;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.privatefolder.PrivateFolderHelper;

public class JsDownloadController {
    private static volatile JsDownloadController instance;
    /**
     * Set by loadDownloaderScript and read by every callback; weak so the long-lived singleton
     * does not hold a finished activity, which is why each use checks for null.
     */
    private WeakReference<ChromeActivity> activityRef;
    private WeakReference<WebView> webViewRef;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The loading dialog from showDialog; a second call replaces the field, so only the latest
     * dialog is dismissed later.
     */
    private LoadingDialog dialog;
    private Context appContext;

    private JsDownloadController() {
        appContext = AppInfo.getAppContext();
    }

    /**
     * Creation runs on the main thread because it reads the current tab and shows the dialog;
     * extraction then moves to an IO thread and the result returns to the main thread. An empty
     * url means the current tab's URL; with neither, nothing is emitted, no dialog appears and the
     * stream just completes.
     */
    private void loadDownloadInfo(final String url) {
        Disposable disposable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) throws Exception {
                if (activityRef == null || activityRef.get() == null) {
                    e.onComplete();
                    return;
                }

                if (!TextUtils.isEmpty(url)) {
                    e.onNext(url);
                    // onNext comes first, but the result is delivered through the main looper,
                    // which cannot run until this block, including showDialog, has finished, so
                    // the dialog is up before anything can dismiss it.
                    showDialog();
                } else {
                    Tab curTab = activityRef.get().getCurrentTab();
                    if (curTab != null) {
                        String currentUrl = curTab.getUrl();
                        if (!TextUtils.isEmpty(currentUrl)) {
                            e.onNext(currentUrl);
                            showDialog();
                        }
                    }
                }
                e.onComplete();
            }
        }).subscribeOn(AndroidSchedulers.mainThread()).observeOn(Schedulers.io()).flatMap(new Function<String, Observable<JSDownloaderInfo>>() {
            @Override
            public Observable<JSDownloaderInfo> apply(String s) throws Exception {
                JSDownloaderInfo downloaderInfo = new ExtractorManager().extract(s);
                // A null extraction becomes an empty info object so the stream still reaches the
                // consumer, which then shows the no-video toast because its URL is empty.
                return Observable.just(downloaderInfo == null ? new JSDownloaderInfo() : downloaderInfo);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<JSDownloaderInfo>() {
            @Override
            public void accept(JSDownloaderInfo downloaderInfo) throws Exception {
                if (activityRef == null || activityRef.get() == null) {
                    return;
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
                if (!TextUtils.isEmpty(downloaderInfo.getUrl())) {
                    JsDownloadHelper.requestVideoDownload(activityRef.get(), downloaderInfo);
                } else {
                    SafeToast.makeText(appContext, R.string.jsdownloader_no_video_url, Toast.LENGTH_SHORT).show();
                }
            }
        });
        disposables.add(disposable);
    }

    public static JsDownloadController getInstance() {
        if (instance == null) {
            synchronized (JsDownloadController.class) {
                if (instance == null) {
                    instance = new JsDownloadController();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the first entry, in list order, that is a default MP4 or an M3U8; returns null for a
     * null, empty or unmatched list.
     */
    private JSDownloaderInfo pickDownloadInfo(List<JSDownloaderInfo> info) {
        if (info != null && info.size() > 0) {
            for (JSDownloaderInfo downloaderInfo : info) {
                if (downloaderInfo.isDefaultMP4() || downloaderInfo.isM3U8()) {
                    return downloaderInfo;
                }
            }
        }
        return null;
    }

    /**
     * Matches the URL's domain against white list entries exactly or as a subdomain: with the
     * entry example.com, both example.com and m.example.com pass, but notexample.com does not. An
     * empty or absent list rejects every page.
     */
    private boolean isSupportedPage(String url) {
        Set<String> whiteList = KvPrefs.getJsDownloaderWhiteList();
        if (whiteList == null || whiteList.size() == 0) {
            return false;
        }
        String domain = UrlUtils.getDomain(url);
        for (String suffix : whiteList) {
            if (domain.equals(suffix) || domain.endsWith("." + suffix)) {
                return true;
            }
        }
        return false;
    }

    static void reportDownloadDetail(String size, String sharpness, String fileType, String path) {
        Map<String, String> params = new HashMap();
        params.put("size", size);
        params.put("sharpness", sharpness);
        params.put("file", fileType);
        // The path decides the type: inside the private folder it reports privacy, otherwise
        // general.
        params.put("type", PrivateFolderHelper.isInFolder(path) ? "privacy" : "general");
        Analytics.trackWithParams("social_media_download_detail", params);
    }

    static void reportDownloadOp(String op, String file) {
        Map<String, String> params = new HashMap();
        params.put("op", op);
        params.put("file", file);
        Analytics.trackWithParams("social_media_download_op", params);
    }

    private void showDialog() {
        dialog = new LoadingDialog(activityRef.get());
        dialog.show();
    }

    /**
     * Each WebView gets its own bridge bound to it, so the page checks use that WebView's current
     * URL.
     */
    public void injectJsInterface(WebView webView) {
        webView.addJavascriptInterface(new JsDownloadBridge(webView), "downloader");
    }

    /**
     * clear disposes every pending stream but leaves the container usable, so later loads can
     * still add to it; the dialog is dropped so a stale one is not dismissed later.
     */
    public void release() {
        disposables.clear();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * All three gates must pass before the weak references are replaced, so a page that fails them
     * leaves the previous activity and WebView in place.
     */
    public void loadDownloaderScript(ChromeActivity activity, WebView webview) {
        if (!KvPrefs.isJsDownloaderConfigEnabled()) {
            return;
        }
        if (!BrowserPreferences.getInstance().isJsDownloaderEnabled()) {
            return;
        }
        if (!isSupportedPage(webview.getUrl())) {
            return;
        }
        activityRef = new WeakReference<>(activity);
        webViewRef = new WeakReference<>(webview);
        Disposable disposable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> e) {
                String script = JSDownloaderDataUpdater.getInstance().getScript(appContext);
                if (JSDownloaderDataUpdater.getInstance().isValidScript(script)) {
                    e.onNext(script);
                } else {
                    // Invalid content becomes an error carrying the script text, which the error
                    // consumer passes to ExceptionReporter instead of evaluating it.
                    e.onError(new Exception("downloader file content is : \n" + script));
                }
                e.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) throws Exception {
                if (webViewRef == null || webViewRef.get() == null) {
                    return;
                }
                // The script is expected to define enableDownloader, which isValidScript has
                // checked for; this call starts it after the definitions run.
                WebViewUtils.evaluateJs(webViewRef.get(), s + "; enableDownloader();");
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                ExceptionReporter.report(throwable);
            }
        });
        disposables.add(disposable);
    }

    /**
     * Each public method is exposed to page JavaScript and first calls checkPageAllowed, which
     * throws if the WebView's current URL is not on the white list, so after a navigation away the
     * bridge stops acting.
     */
    public class JsDownloadBridge {
        private final WebView webView;

        JsDownloadBridge(WebView webView) {
            this.webView = webView;
        }

        private void checkPageAllowed(String pageUrl) {
            if (!isSupportedPage(pageUrl)) {
                throw new UnsupportedOperationException("not support this op " + pageUrl);
            }
        }

        @JavascriptInterface
        public boolean needShowDownloaderGuide() {
            checkPageAllowed(webView.getUrl());
            return KvPrefs.isNeedShowDownloaderGuide();
        }

        @JavascriptInterface
        public void onDownloaderImageButtonShowed() {
            checkPageAllowed(webView.getUrl());
            reportDownloadOp("show", "photo");
        }

        @JavascriptInterface
        public void onDownloaderImageInfoReady(final String url, final String mimeType) {
            checkPageAllowed(webView.getUrl());
            reportDownloadOp("click", "photo");
            if (activityRef == null || activityRef.get() == null) {
                return;
            }

            if (!TextUtils.isEmpty(url)) {
                JsDownloadHelper.requestPhotoDownload(activityRef.get(), url, mimeType);
            }
        }

        @JavascriptInterface
        public void onDownloaderVideoButtonShowed() {
            checkPageAllowed(webView.getUrl());
            reportDownloadOp("show", "video");
        }

        @JavascriptInterface
        public void onDownloaderVideoInfoReady(final String json) {
            checkPageAllowed(webView.getUrl());
            reportDownloadOp("click", "video");
            if (TextUtils.isEmpty(json)) {
                return;
            }
            Disposable disposable = Observable.create(new ObservableOnSubscribe<JSDownloaderInfo>() {
                @Override
                public void subscribe(ObservableEmitter<JSDownloaderInfo> e) throws Exception {
                    List<JSDownloaderInfo> infoList = new Gson().fromJson(json, new TypeToken<List<JSDownloaderInfo>>() {
                    }.getType());
                    JSDownloaderInfo downloaderInfo = pickDownloadInfo(infoList);
                    if (downloaderInfo != null) {
                        if (downloaderInfo.isM3U8()) {
                            loadDownloadInfo(downloaderInfo.getUrl());
                        } else {
                            e.onNext(downloaderInfo);
                        }
                    } else {
                        e.onError(new Exception("js downloaderInfo is null"));
                    }
                    e.onComplete();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JSDownloaderInfo>() {
                        @Override
                        public void accept(JSDownloaderInfo downloaderInfo) throws Exception {
                            if (activityRef != null && activityRef.get() != null) {
                                JsDownloadHelper.requestVideoDownload(activityRef.get(), downloaderInfo);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                        }
                    });
            disposables.add(disposable);
        }

        @JavascriptInterface
        public void setDownloaderGuideShowed(boolean showed) {
            checkPageAllowed(webView.getUrl());
            KvPrefs.setDownloaderGuideHidden(showed);
        }
    }
}
