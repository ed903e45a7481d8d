/*
 * Serves rounded suggestion icons by url from three levels: a small access-ordered memory map, a
 * soft-reference map for bitmaps evicted from it, and files in an "image" directory under the
 * app's external files directory. On a full miss, when download is requested and the network is
 * not 2G, a long-running task writes the image to disk and then notifies observers with the url.
 * Observers learn only that the file exists; they must call getBitmap again to load it. The single
 * instance from getInstance also schedules a background sweep that deletes icon files not read
 * within a configured interval.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common_business.intent.BitmapUtils;
import miui.globalbrowser.common.util.ExceptionReporter;
import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.RetrofitHelper;
import miui.globalbrowser.common_business.provider.KvPrefs;

public class ImageCache extends Observable {
    private static final String logTag;
    private static ImageCache instance = null;
    private String cacheDir;
    private final Context context = GlobalContext.getContext();
    /**
     * Receives bitmaps evicted from memoryCache; the garbage collector may clear them, after which
     * getFromMemory treats the key as a miss.
     */
    HashMap<String, SoftReference<Bitmap>> softCache = new HashMap<>();
    // Keeps the 10 most recently used bitmaps; evicted ones move to the soft-reference cache.
    private HashMap<String, Bitmap> memoryCache = new LinkedHashMap<String, Bitmap>(5, 0.75f, true) {
        @Override // java.util.LinkedHashMap
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> entry) {
            // This runs after each put. When the 11th entry arrives, the least recently accessed
            // entry is copied into softCache and dropped from this map. The true constructor
            // argument sets access order.
            if (size() <= 10) {
                return false;
            }
            ImageCache.this.softCache.put(entry.getKey(), new SoftReference<>(entry.getValue()));
            return true;
        }
    };
    /**
     * Corner radius in pixels for every icon decoded from disk, read once from a dimension
     * resource.
     */
    private int radius = this.context.getResources().getDimensionPixelSize(R.dimen.suggest_icon_bg_radius);

    private ImageCache() {
        try {
            // Any exception while resolving the external directory switches to a fixed fallback
            // path and is reported, so construction still completes.
            this.cacheDir = this.context.getExternalFilesDir(null) + File.separator + "image";
        } catch (Exception e) {
            this.cacheDir = "/storage/emulated/0/Android/data/com.mi.globalbrowser.mini/files/image";
            ExceptionReporter.report(e);
        }
        // The sweep is posted to a background executor, so the instance can be used before stale
        // files are gone.
        clearExpired();
    }

    /**
     * Deletes depth-first, children before the directory itself, because a directory can only be
     * deleted once it is empty. A null or missing file returns silently, and delete results are
     * ignored.
     */
    private void deleteFile(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (LogUtil.enable()) {
            LogUtil.d(logTag, "delete file " + file);
        }
        if (file.isFile()) {
            file.delete();
        } else {
            if (!file.isDirectory()) {
                return;
            }
            File[] listFiles = file.listFiles();
            if (listFiles == null || listFiles.length == 0) {
                file.delete();
                return;
            }
            for (File file2 : listFiles) {
                deleteFile(file2);
            }
            file.delete();
        }
    }

    private final Bitmap loadBitmap(String url, boolean download) {
        String[] split = url.split("/");
        if (split.length < 2) {
            return null;
        }
        // The cache key is built from the last two path segments of the url.
        String key = split[split.length - 2] + "_" + split[split.length - 1];
        Bitmap fromMemory = getFromMemory(key);
        if (fromMemory != null) {
            return fromMemory;
        }
        // A disk hit is promoted to memory so the next lookup skips decoding.
        Bitmap readFromDisk = readFromDisk(key);
        if (readFromDisk != null) {
            putToMemory(key, readFromDisk);
            return readFromDisk;
        }
        // Both branches return null. A finished download is reported only through notifyObservers.
        if (download && !NetworkUtil.is2GNetwork(this.context)) {
            downloadImage(url, key);
        }
        return null;
    }

    /**
     * This is synchronized because a get on an access-ordered LinkedHashMap reorders it, and
     * putToMemory can evict into softCache at the same time. A soft hit is returned without being
     * moved back into memoryCache.
     */
    private synchronized Bitmap getFromMemory(String key) {
        if (this.memoryCache.containsKey(key)) {
            return this.memoryCache.get(key);
        }
        if (this.softCache.containsKey(key)) {
            SoftReference<Bitmap> softReference = this.softCache.get(key);
            // A cleared reference falls through as a miss, which leads to a disk read.
            if (softReference.get() != null) {
                return softReference.get();
            }
        }
        return null;
    }

    private Bitmap readFromDisk(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        InputStream inputStream;
        try {
            File dir = new File(this.cacheDir);
            File file = new File(dir.getAbsolutePath() + File.separator + key);
            // Touch the file so the expiry sweep keeps recently used icons.
            file.setLastModified(System.currentTimeMillis());
            // FileNotFoundException is the only failure caught here. A missing file gives null.
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            if (LogUtil.enable()) {
                LogUtil.d(logTag, "catch an exception : " + e);
            }
            return null;
        }
        Bitmap decoded = BitmapFactory.decodeStream(inputStream);
        // Undecodable data yields null, which is returned as is. Otherwise a copy is rounded with
        // radius.
        Bitmap bitmap = decoded != null
                ? BitmapUtils.createRoundedBitmap(Bitmap.createBitmap(decoded),
                this.radius, -1) : decoded;
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Write failures are printed and produce no notification. Exceptions thrown while posting the
     * task are swallowed.
     */
    private void downloadImage(final String url, final String key) {
        try {
            BrowserExecutorManager.postForLongTimeTasks(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    FileOutputStream outputStream = null;
                    try {
                        File dir = new File(ImageCache.this.cacheDir);
                        // The directory is created here on first download, because the constructor
                        // and the sweep never create it.
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        File file = new File(dir.getAbsoluteFile() + File.separator + key);
                        outputStream = new FileOutputStream(file);
                        // The file is named by the key, so the next readFromDisk for this url
                        // finds it.
                        if (RetrofitHelper.downloadTo(new ApiRequest.Builder(url).build(), outputStream)) {
                            synchronized (this) {
                                // Observable delivers nothing unless setChanged was called first.
                                // Observers receive the url, not the bitmap, and run on this
                                // worker thread.
                                ImageCache.this.setChanged();
                                ImageCache.this.notifyObservers(url);
                                if (LogUtil.enable()) {
                                    LogUtil.d(logTag, "Download Image " + file);
                                }
                                ImageCache.this.clearChanged();
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * The lock is the static logTag string, which the static initializer sets before any call.
     * Creating the instance also starts the expiry sweep.
     */
    public static ImageCache getInstance() {
        synchronized (logTag) {
            if (instance == null) {
                instance = new ImageCache();
            }
        }
        return instance;
    }

    /**
     * containsValue scans at most ten entries and skips a bitmap object already stored under any
     * key. An insertion may evict the eldest entry into softCache.
     */
    private synchronized void putToMemory(String key, Bitmap bitmap) {
        if (!this.memoryCache.containsValue(bitmap)) {
            this.memoryCache.put(key, bitmap);
        }
    }

    /**
     * Deletes top-level entries of cacheDir whose last-modified time is older than the interval,
     * in milliseconds. readFromDisk resets that time on each read. For example, with an interval
     * of 86400000, a file last read 25 hours ago is deleted, and a matched directory is removed
     * recursively.
     */
    public void clearExpired() {
        BrowserExecutorManager.postForBackgroundTasks(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                File file = new File(ImageCache.this.cacheDir);
                if (file.exists() && file.isDirectory()) {
                    File[] listFiles = file.listFiles(new FilenameFilter() {
                        @Override // java.io.FilenameFilter
                        public boolean accept(File file2, String str) {
                            // Here file2 is the cache directory itself, so each name is resolved
                            // against it to read its own timestamp.
                            return System.currentTimeMillis() - new File(file2.getAbsolutePath(), str).lastModified() > KvPrefs.getSuggestDeleteIconInterval();
                        }
                    });
                    // listFiles returns null if the directory cannot be read.
                    if (listFiles == null) {
                        return;
                    }
                    for (File file2 : listFiles) {
                        if (file2.exists()) {
                            ImageCache.this.deleteFile(file2);
                        }
                    }
                }
            }
        });
    }

    /**
     * A null or empty url returns null. A hit on disk is read and decoded on the caller's thread.
     */
    public final Bitmap getBitmap(String url, boolean download) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return loadBitmap(url, download);
    }

    static {
        // Set in the static initializer so getInstance never synchronizes on null.
        logTag = ImageCache.class.getName();
    }
}
