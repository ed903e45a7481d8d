/*
 * Injects a downloader script into pages of whitelisted hosts and receives its callbacks through a
 * JavaScript bridge named "downloader". One process-wide instance is used. startCheckJSDownloader
 * checks the remote config flag, the user setting and the host whitelist, loads the script on an
 * io thread, runs it with a call to enableDownloader on the main thread, and keeps the activity
 * weakly. Bridge methods called by the page later recheck the page host and pass video or image
 * requests to JSDownloadHandler with that activity. Pending work is gathered so destroy can cancel
 * it, and the static report helpers send analytics for both classes.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.CrashUtils;
import miui.globalbrowser.common.util.JavaScriptUtils;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.report.BrowserReportUtils;
import miui.globalbrowser.common_business.intent.UrlUtils;
import miui.globalbrowser.privatefolder.PrivateFolderUtils;

public class JSDownloaderHelper {

    /**
     * The global context, so the singleton never holds an activity through this field.
     */
    private Context mContext;
    /**
     * The last activity that passed all checks in startCheckJSDownloader, or null before that. It
     * is weak so the singleton does not keep the activity alive, and every bridge object shares
     * it.
     */
    private WeakReference<ChromeActivity> mActivityRef;
    /**
     * Holds script loads and video parses until destroy cancels them.
     */
    private CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Volatile so double-checked locking never hands another thread a partly built instance.
     */
    private static volatile JSDownloaderHelper sInstance;

    private JSDownloaderHelper() {
        mContext = GlobalContext.getContext();
    }

    public static JSDownloaderHelper getInstance() {
        if (sInstance == null) {
            synchronized (JSDownloaderHelper.class) {
                if (sInstance == null) {
                    sInstance = new JSDownloaderHelper();
                }
            }
        }
        return sInstance;
    }

    public void startCheckJSDownloader(final ChromeActivity activity, final WebView webView) {
        if (!KvPrefs.isJsDownloaderConfigEnabled()) {
            return;
        }
        if (!BrowserPreferences.getInstance().isJsDownloaderEnabled()) {
            return;
        }
        Set<String> jsDownloaderWhiteList = KvPrefs.getJsDownloaderWhiteList();
        if (jsDownloaderWhiteList == null || jsDownloaderWhiteList.size() == 0) {
            return;
        }
        String currentHost = UrlUtils.getHost(webView.getUrl());
        if (currentHost == null) {
            return;
        }
        // A loose match: any whitelist entry found anywhere in the host counts, so "abc.com"
        // matches both "m.abc.com" and "xabc.com.net". The bridge's own check is stricter.
        boolean inWhiteList = false;//域名是否在白名单
        for (String host : jsDownloaderWhiteList) {
            if (currentHost.contains(host)) {
                inWhiteList = true;
                break;
            }
        }
        if (!inWhiteList) {
            return;
        }
        // Stored only after every check passes, so bridge callbacks find no activity until a
        // whitelisted page has been checked.
        mActivityRef = new WeakReference<>(activity);
        Disposable disposable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                String content = JSDownloaderDataUpdater.getInstance().getScript(mContext);
                // The script is accepted only if it mentions enableDownloader, because the
                // evaluated code calls that function right after it; empty or other content
                // becomes an error that is only logged.
                if (!TextUtils.isEmpty(content) && content.contains("enableDownloader")) {
                    emitter.onNext(content);
                } else {
                    emitter.onError(new Exception("downloader file content is : \n" + content));
                }
                // After an error the emitter ignores this completion.
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String content) throws Exception {
                        // Evaluates the script and then calls enableDownloader in the same
                        // snippet.
                        JavaScriptUtils.executeJSCode(webView, content + "; enableDownloader();");
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        CrashUtils.logException(throwable);
                    }
                });
        mCompositeDisposable.add(disposable);
    }

    public void destroy() {
        // clear disposes pending work but keeps the container usable for later checks.
        mCompositeDisposable.clear();
    }

    /**
     * Matches the host exactly or as a subdomain: "abc.com" accepts "abc.com" and "m.abc.com" but
     * not "xabc.com"; a null or empty whitelist accepts nothing.
     */
    private boolean isInJSDownloaderWhiteList(String url) {
        Set<String> jsDownloaderWhiteList = KvPrefs.getJsDownloaderWhiteList();
        if (jsDownloaderWhiteList == null || jsDownloaderWhiteList.size() == 0) {
            return false;
        }
        String currentHost = UrlUtils.getHost(url);
        if (currentHost == null) {
            return false;
        }
        for (String host : jsDownloaderWhiteList) {
            if (currentHost.equals(host) || currentHost.endsWith("." + host)) {
                return true;
            }
        }
        return false;
    }

    public void addDownloaderJsCallback(WebView webView) {
        // WebView exposes the object to pages only after the next load, and a later call replaces
        // the one bound under this name.
        webView.addJavascriptInterface(new DownloaderJsCallback(webView), "downloader");
    }

    /**
     * An inner class, so it reads the helper's activity reference, whitelist check and
     * disposables.
     */
    public class DownloaderJsCallback {

        /**
         * Weak, so this bridge object does not keep its WebView alive.
         */
        private final WeakReference<WebView> mWebViewRef;

        DownloaderJsCallback(WebView webView) {
            mWebViewRef = new WeakReference<>(webView);
        }

        /**
         * Reads the WebView's current URL each time, so a navigation after the request is taken
         * into account.
         */
        private boolean isPageInWhiteList() {
            WebView webView = mWebViewRef.get();
            return webView != null && isInJSDownloaderWhiteList(webView.getUrl());
        }

        /**
         * Bridge methods run on a WebView background thread, so UI work is handed to the main
         * thread below.
         */
        @JavascriptInterface
        public boolean needShowDownloaderGuide() {
            return KvPrefs.isNeedShowDownloaderGuide();
        }

        @JavascriptInterface
        public void setDownloaderGuideShowed(boolean showed) {
            // Forwards the page's flag unchanged to setDownloaderGuideHidden.
            KvPrefs.setDownloaderGuideHidden(showed);
        }

        @JavascriptInterface
        public void onDownloaderVideoInfoReady(final String downloaderInfo) {
            // The click is reported before any validation, so empty payloads are still counted.
            reportJSDownloaderOperation("click", "video");
            if (TextUtils.isEmpty(downloaderInfo)) {
                return;
            }
            Disposable disposable = Observable.create(new ObservableOnSubscribe<JSDownloaderInfo>() {
                @Override
                public void subscribe(ObservableEmitter<JSDownloaderInfo> emitter) throws Exception {
                    Type type = new TypeToken<List<JSDownloaderInfo>>() {
                    }.getType();
                    // Parses a JSON array of info objects off the main thread; malformed JSON
                    // throws here and reaches the error consumer.
                    List<JSDownloaderInfo> list = new Gson().fromJson(downloaderInfo, type);
                    JSDownloaderInfo mp4Info = getMP4Info(list);
                    if (mp4Info != null) {
                        emitter.onNext(mp4Info);
                    } else {
                        emitter.onError(new Exception("js downloaderInfo is null"));
                    }
                    emitter.onComplete();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<JSDownloaderInfo>() {
                        @Override
                        public void accept(JSDownloaderInfo info) throws Exception {
                            // Checked on the main thread, where WebView may be queried, rather
                            // than when the page called in.
                            if (!isPageInWhiteList()) {
                                return;
                            }
                            if (mActivityRef != null && mActivityRef.get() != null) {
                                JSDownloadHandler.onDownloadVideoStart(mActivityRef.get(), info);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                        }
                    });
            mCompositeDisposable.add(disposable);
        }

        @JavascriptInterface
        public void onDownloaderImageInfoReady(final String imageUrl, final String domain) {
            reportJSDownloaderOperation("click", "photo");
            // Checking early avoids posting work when no activity is known; the runnable checks
            // again because the weak reference may clear in between.
            if (mActivityRef == null || mActivityRef.get() == null) {
                return;
            }
            if (TextUtils.isEmpty(imageUrl)) {
                return;
            }
            WebView webView = mWebViewRef.get();
            if (webView == null) {
                return;
            }
            // Runs on the WebView's UI thread, where getUrl and dialogs are allowed.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (!isPageInWhiteList()) {
                        return;
                    }
                    if (mActivityRef == null || mActivityRef.get() == null) {
                        return;
                    }
                    JSDownloadHandler.onDownloadImageStart(mActivityRef.get(), imageUrl, domain);
                }
            });
        }

        @JavascriptInterface
        public void onDownloaderImageButtonShowed() {
            reportJSDownloaderOperation("show", "photo");
        }

        @JavascriptInterface
        public void onDownloaderVideoButtonShowed() {
            reportJSDownloaderOperation("show", "video");
        }
    }

    /**
     * Returns the first entry flagged as the default MP4, or null when the list is null, empty or
     * has none flagged, which becomes an error upstream.
     */
    private JSDownloaderInfo getMP4Info(List<JSDownloaderInfo> downloaderInfoList) {
        if (downloaderInfoList != null && downloaderInfoList.size() > 0) {
            for (JSDownloaderInfo info : downloaderInfoList) {
                if (info.isDefaultMP4()) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * op is "click", "show" or "start_download", and fileType is "video" or "photo".
     */
    static void reportJSDownloaderOperation(String op, String fileType) {
        Map<String, String> param = new HashMap<>();
        param.put("op", op);
        param.put("file", fileType);
        BrowserReportUtils.report("social_media_download_op", param);
    }

    static void reportJSDownloaderDetail(String url, String domain, String fileSize, String quality, String fileType, String destPath) {
        Map<String, String> param = new HashMap<>();
        param.put("url", url);
        param.put("domain", domain);
        param.put("size", fileSize);
        param.put("sharpness", quality);
        param.put("file", fileType);
        // Classifies the destination folder as private or general storage.
        param.put("type", PrivateFolderUtils.isPrivateFile(destPath) ? "privacy" : "general");
        BrowserReportUtils.report("social_media_download_detail", param);
    }
}
