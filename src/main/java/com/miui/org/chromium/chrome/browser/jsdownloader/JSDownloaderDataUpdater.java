/*
 * Keeps the page-injected downloader script current and hands it out. onSettingsChanged parses the
 * VideoDownload JSON from home page settings on an IO thread and records the enabled flag. When a
 * newer version with a non-empty white list arrives, it downloads the script to download.data and
 * checks it against the MD5 fragment in its file name; only then does it store the version and
 * white list and clear the cached script. getScript serves the cached text, else the downloaded
 * file, else the bundled asset. Download, verification and file reads all lock this singleton, so
 * a read cannot overlap a write.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.annotation.KeepAll;
import miui.globalbrowser.common.util.AssetUtils;
import miui.globalbrowser.common.util.IOUtils;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.RetrofitHelper;
import miui.globalbrowser.common_business.config.callback.ConfigCallback;
import miui.globalbrowser.common_business.provider.HomePageSettings;
import miui.globalbrowser.common_business.provider.KvPrefs;

public class JSDownloaderDataUpdater implements ConfigCallback {
    private CompositeDisposable disposables = new CompositeDisposable();
    private static volatile JSDownloaderDataUpdater instance;
    private File dataDir;
    private File dataFile;
    /**
     * Volatile and reset by clearCachedScript, so the next getScript call re-reads the file after
     * an update.
     */
    private volatile String cachedScript = null;

    private JSDownloaderDataUpdater() {
        String dir = AppInfo.getAppContext().getFilesDir().getPath() + "/data/jsdownloader";
        dataDir = new File(dir);
        dataFile = new File(dataDir, "download.data");
    }

    /**
     * Double-checked locking on the volatile field builds the single instance lazily; the
     * constructor only fixes the paths under the app's files directory and touches no disk.
     */
    public static JSDownloaderDataUpdater getInstance() {
        if (instance == null) {
            synchronized (JSDownloaderDataUpdater.class) {
                if (instance == null) {
                    instance = new JSDownloaderDataUpdater();
                }
            }
        }
        return instance;
    }

    /**
     * Returns true only when the download succeeded and the checksum matches; on any failure
     * download.data is deleted, so getScript falls back to the bundled asset instead of reading
     * unverified content.
     */
    private synchronized boolean downloadAndVerify(String url) {
        boolean success = downloadFile(url);
        if (success) {
            String fileName = URLUtil.guessFileName(url, null, null);
            if (!TextUtils.isEmpty(fileName) && dataFile != null) {
                // the file name carries the first 20 chars of the content's MD5 between its first and last dots
                String prefix = fileName.substring(fileName.indexOf('.') + 1, fileName.lastIndexOf('.'));
                String md5 = Md5Util.fileMd5(dataFile);
                if (!TextUtils.isEmpty(md5)) {
                    // Example: a name like x.0123456789abcdef0123.js gives the prefix
                    // 0123456789abcdef0123, which must equal the first 20 characters of the file's
                    // MD5, ignoring case.
                    success = prefix.equalsIgnoreCase(md5.substring(0, 20));
                } else {
                    success = false;
                }
            } else {
                success = false;
            }
        }
        if (!success && dataFile != null) {
            dataFile.delete();
        }
        return success;
    }

    /**
     * Writes the response into download.data, replacing any earlier copy, and returns downloadTo's
     * result; returns false if the directory cannot be created or anything throws, and the stream
     * is closed in every case.
     */
    private synchronized boolean downloadFile(String url) {
        FileOutputStream os = null;
        try {
            if (!dataDir.exists()) {
                dataDir.mkdirs();
            }
            if (!dataDir.exists()) {
                return false;
            }
            os = new FileOutputStream(dataFile);
            return RetrofitHelper.downloadTo(new ApiRequest.Builder(url).build(), os);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onSettingsChanged(final HomePageSettings settings) {
        if (settings != null && !TextUtils.isEmpty(settings.getVideoDownload())) {
            Disposable disposable = Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                    VideoDownload videoDownload = new Gson().fromJson(settings.getVideoDownload(), VideoDownload.class);
                    if (videoDownload != null) {
                        // The enabled flag is saved before and regardless of the version check, so
                        // turning the feature off needs no new script.
                        boolean enabled = videoDownload.status == 1;
                        KvPrefs.setJsDownloaderConfigEnabled(enabled);
                        // The conditions short-circuit, so the network download only runs for an
                        // enabled config with a higher version and a non-empty white list; if
                        // verification fails the stored version stays old and the next settings
                        // change tries again.
                        if (enabled && videoDownload.version > KvPrefs.getJsDownloaderVersion()
                                && videoDownload.whiteList != null && videoDownload.whiteList.length > 0
                                && downloadAndVerify(videoDownload.downloadUrl)) {
                            //just save new data to local
                            KvPrefs.setJsDownloaderVersion(videoDownload.version);
                            KvPrefs.setJsDownloaderWhiteList(new HashSet<>(Arrays.asList(videoDownload.whiteList)));
                            clearCachedScript();
                            e.onNext(true);
                        }
                    } else {
                        e.onError(new Exception("videoDownload is null"));
                    }
                    e.onComplete();
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) throws Exception {
                            //do nothing
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            throwable.printStackTrace();
                        }
                    });
            disposables.add(disposable);
        }
    }

    /**
     * A script counts as valid only if it mentions enableDownloader, the function
     * JsDownloadController calls after evaluating it.
     */
    public boolean isValidScript(String script) {
        return !TextUtils.isEmpty(script) && script.contains("enableDownloader");
    }

    public synchronized void clearCachedScript() {
        cachedScript = null;
    }

    /**
     * An empty cache triggers a reload: first the verified download, then the bundled asset if the
     * file is missing, unreadable or lacks enableDownloader. The asset text is cached without
     * being checked here.
     */
    public synchronized String getScript(Context context) {
        if (TextUtils.isEmpty(cachedScript)) {
            //try to load from local update
            if (dataFile != null && dataFile.exists()) {
                try {
                    cachedScript = IOUtils.toString(new FileInputStream(dataFile), "UTF-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!isValidScript(cachedScript)) {
                //fall back to the bundled asset
                cachedScript = AssetUtils.readAsset(context, "jsdownloader/downloader.js");
            }
        }
        return cachedScript;
    }

    /**
     * Gson target for the video download setting; a status of 1 means enabled.
     */
    @KeepAll
    public static final class VideoDownload {
        public int status;
        public int version;
        public String[] whiteList;
        public String downloadUrl;
    }
}
