/*
 * Loads omnibox suggestion icons by URL through three lookups: a small in-memory LRU map, a map of
 * soft references that receives entries evicted from it, and then files in an "image" folder under
 * the app's external files directory, which are decoded with rounded corners. On a full miss, if
 * the caller allows it and the network is not 2G, the icon is downloaded on a background task into
 * a temporary file and renamed into place, and observers are notified with its URL. The caller
 * gets null until then and can ask again after the notification. Files left unused longer than a
 * configured interval are deleted in the background when the singleton is created.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;

import com.mi.globalbrowser.mini.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;

import miui.globalbrowser.common.network.RetrofitHelper;
import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.util.BitmapUtil;
import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.CrashUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common_business.provider.KvPrefs;

public class SuggestionIconUtil extends Observable {

    private static final String LOG = SuggestionIconUtil.class.getName();

    /**
     * Folder for downloaded icons; set once in the constructor and read later by the background
     * tasks.
     */
    private String IMAGEDIR;
    private final Context mContext;
    private static SuggestionIconUtil sInstence;
    /**
     * Maximum number of strong entries in the first-level cache before the least recently used one
     * is demoted.
     */
    private final int MAX_CAPACITY = 10;
    private final String IMAGE = "image";
    private int mIconCornerSize;

    /**
     * If resolving the external files directory throws, a fixed path is used instead. Cleanup is
     * then scheduled, so stale icons are pruned once per instance creation.
     */
    private SuggestionIconUtil() {
        mContext = GlobalContext.getContext();
        mIconCornerSize = mContext.getResources().getDimensionPixelSize(R.dimen.suggestion_icon_corner_size);

        try {
            IMAGEDIR = mContext.getExternalFilesDir(null) + File.separator + IMAGE ;
        }catch (Exception e){
            IMAGEDIR = "/storage/emulated/0/Android/data/com.mi.globalbrowser.mini/files/image";
            CrashUtils.logException(e);
        }
        clearOldImage();
    }

    /**
     * Creates the single instance lazily while holding the lock on the LOG constant, so concurrent
     * first calls build only one object.
     */
    public static SuggestionIconUtil getInstance(){
        synchronized (LOG) {
            if (sInstence == null) {
                sInstence = new SuggestionIconUtil();
            }
        }
        return sInstence;
    }

    /**
     * Runs on the I/O pool and deletes every entry in the icon folder whose last-modified time is
     * older than the KvPrefs interval. Because getBitmapFromData touches each file's modification
     * time when it reads it, icons that are still in use stay fresh. For example, with a 7-day
     * interval, a file last read 8 days ago is removed.
     */
    public void clearOldImage(){
        BrowserExecutorManager.postForIoTasks(new Runnable() {
            @Override
            public void run() {
                File IMAGEDIR = new File(SuggestionIconUtil.this.IMAGEDIR);
                if(!IMAGEDIR.exists() || !IMAGEDIR.isDirectory()){
                    return;
                }
                File[] files = IMAGEDIR.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        File file = new File(dir.getAbsolutePath(), name);
                        return System.currentTimeMillis() - file.lastModified() > KvPrefs.getSuggestDeleteIconInterval();
                    }
                });
                // listFiles returns null on an I/O error, and the pass is then skipped.
                if(files == null){
                    return;
                }

                for(File file : files){
                    if(file.exists()){
                        deleteFileOrDirectory(file);
                    }
                }
            }
        });
    }

    /**
     * Deletes children first, because File.delete fails on a non-empty directory.
     */
    private void deleteFileOrDirectory(File file){
        if(file == null || !file.exists()){
            return;
        }

        if(LogUtil.enable()) LogUtil.d(LOG, "delete file " + file);

        if(file.isFile()){
            file.delete();
        }else if(file.isDirectory()){
            File[] files = file.listFiles();
            if(files == null || files.length == 0) {
                file.delete();
                return;
            }

            for (File child : files) {
                deleteFileOrDirectory(child);
            }
            file.delete();
        }
    }

    //first level of cache
    private HashMap<String, Bitmap> mFirstLevelCache = new LinkedHashMap<String, Bitmap>(5, 0.75f ,true){
        // The map is access-ordered (third constructor argument true), so the eldest entry is the
        // least recently used one. When a put makes the size 11, that entry moves to the second
        // level as a soft reference and is dropped here.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
            if (size() > MAX_CAPACITY){
                // The key stays in the second-level map even after the garbage collector clears
                // the bitmap; getBitmapFromCache treats that case as a miss.
                mSecondLevelCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                return true;
            }
            return false;
        }
    };
    //second level of cache
    HashMap<String, SoftReference<Bitmap>> mSecondLevelCache = new HashMap<String, SoftReference<Bitmap>>();

    private final Bitmap getBitmap(String bitmapUrl, boolean needDownloadImg) {
        final String[] fileNameSet = bitmapUrl.split("/");
        if(fileNameSet.length < 2) {
            return null;
        }
        final String fileName = fileNameSet[fileNameSet.length -2]+ "_" + fileNameSet[fileNameSet.length -1];
        Bitmap bitmap = getBitmapFromCache(fileName);
        if(bitmap != null) {
            return bitmap;
        } else {
            bitmap = getBitmapFromData(fileName);
            if (bitmap != null) {
                putBitmapIntoCache(fileName, bitmap);
                return bitmap;
            } else if(needDownloadImg && !NetworkUtil.is2GNetwork(mContext)) {
                getBitmapFromNet(bitmapUrl, fileName);
            }
        }
        return null;
    }

    /**
     * A null or empty URL returns null without touching the caches.
     */
    public final Bitmap getIcon(String imageUrl, boolean load) {
        if (!TextUtils.isEmpty(imageUrl)) {
            return getBitmap(imageUrl, load);
        }
        return null;
    }

    /**
     * Skips the insert when the same bitmap object is already cached under any key. The method is
     * synchronized on the instance, like the reads.
     */
    private synchronized void putBitmapIntoCache(String imageUrl, Bitmap bitmap) {
        if(!mFirstLevelCache.containsValue(bitmap)){
            mFirstLevelCache.put(imageUrl, bitmap);
        }
    }

    /**
     * A get on the access-ordered first level also marks that entry as most recently used. A
     * second-level hit is returned without being promoted back.
     */
    private synchronized Bitmap getBitmapFromCache(String imageUrl) {
        //get image from first level of cache
        if (mFirstLevelCache.containsKey(imageUrl)) {
            return mFirstLevelCache.get(imageUrl);
        }
        if (mSecondLevelCache.containsKey(imageUrl)) {
            SoftReference<Bitmap> softRefBitmap = mSecondLevelCache.get(imageUrl);
            if(softRefBitmap.get() != null){
                return softRefBitmap.get();
            }
        }
        return null;
    }

    /**
     * Opens the icon file by its derived name and returns a rounded-corner copy of the decoded
     * image, sized like the original. Returns null if the file is missing or cannot be decoded.
     */
    private Bitmap getBitmapFromData(String fileName) {
        if(TextUtils.isEmpty(fileName)){
            return null;
        }

        FileInputStream iStream = null;
        Bitmap bitmap = null;
        try {
            File iMAGEDIR = new File(IMAGEDIR);
            File file = new File(iMAGEDIR.getAbsolutePath() + File.separator + fileName);
            // Touching the modification time before reading marks the icon as used for
            // clearOldImage. On a missing file this does nothing, and the FileNotFoundException
            // below leads to null.
            file.setLastModified(System.currentTimeMillis());
            iStream = new FileInputStream(file);
            if(iStream == null){
                return bitmap;
            }
            Bitmap baseBitmap = BitmapFactory.decodeStream(iStream);
            if(baseBitmap != null) {
                bitmap = BitmapUtil.toRoundCorner(Bitmap.createBitmap(baseBitmap), baseBitmap.getWidth(),
                        baseBitmap.getHeight(), mIconCornerSize, Color.WHITE, false);
            }
        } catch (FileNotFoundException e) {
            if(LogUtil.enable()) LogUtil.d(LOG, "catch an exception : " + e);
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Runs on the long-task pool and creates the icon folder if needed. The downloaded bytes go to
     * a temporary file in that same folder, so the rename is a move within one directory.
     */
    private void getBitmapFromNet(final String imageUrl, final String fileName) {
        try {
            BrowserExecutorManager.postForLongTimeTasks(new Runnable() {
                public void run() {
                    FileOutputStream os = null;
                    File tmp = null;
                    try {
                        File iMAGEDIR = new File(IMAGEDIR);
                        if (!iMAGEDIR.exists()) iMAGEDIR.mkdirs();

                        File file = new File(iMAGEDIR.getAbsoluteFile() + File.separator + fileName);
                        // The download goes to its own temporary file, which replaces the icon
                        // file only once it is complete.
                        tmp = File.createTempFile("icon", ".tmp", iMAGEDIR);
                        os = new FileOutputStream(tmp);
                        boolean success = RetrofitHelper.downloadFileSync(imageUrl, os);
                        // The stream is closed before the rename so all bytes are written; setting
                        // it to null keeps the finally block from closing it again.
                        os.close();
                        os = null;
                        // The rename happens only after a successful download. Observers receive
                        // the original URL, so a later getIcon call finds the file on disk.
                        // setChanged must come before notifyObservers, or Observable notifies no
                        // one.
                        if (success && tmp.renameTo(file)) {
                            synchronized (this) {
                                SuggestionIconUtil.this.setChanged();
                                SuggestionIconUtil.this.notifyObservers(imageUrl);
                                if(LogUtil.enable()) LogUtil.d(LOG, "Download Image " +file);
                                SuggestionIconUtil.this.clearChanged();
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Removes the temporary file after a failed download or rename. After a
                        // successful rename it no longer exists, so this step is skipped.
                        if (tmp != null && tmp.exists()) {
                            tmp.delete();
                        }
                    }
                }
            });
        }catch (Exception e) {}
    }

}
