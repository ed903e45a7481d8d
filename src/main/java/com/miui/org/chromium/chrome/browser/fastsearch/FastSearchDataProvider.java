/*
 * Supplies quick-search shortcut items (title, icon, rule), first from a bundled asset JSON and
 * then from versioned data opened through FastSearchVersionableData. A single instance is built on
 * the application context; its constructor registers an observer with HomePageDataUpdator and
 * loads the bundled defaults on a background task. When the observer sees a new non-empty version
 * hash or a language change, it clears mInitialized and reruns initFastSearchOnMainThread. That
 * task parses the versioned JSON off the main thread, downloads missing icons, then replaces
 * mFastSearchItems and notifies registered listeners. Decoded icons are cached in a static map
 * keyed by icon path or URL.
 */
package com.miui.org.chromium.chrome.browser.fastsearch;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.miui.org.chromium.chrome.browser.update.FastSearchVersionableData;
import com.miui.org.chromium.chrome.browser.update.HomePageDataUpdator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import miui.globalbrowser.common_business.intent.FileWriteTask;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.provider.ResourceProviderBase.ZipStreamHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FastSearchDataProvider extends DataSetObservable {

    /**
     * Keys are asset paths for the bundled defaults and icon URLs for versioned items;
     * initFastSearch clears the whole map whenever new versioned data contains shortcuts.
     */
    private static final Map<String, Bitmap> sImagePool = new HashMap<String, Bitmap>(20);

    private static FastSearchDataProvider sInstance;

    private Set<Listener> mListeners = new HashSet<>();;

    private Context mContext;

    /**
     * Makes initFastSearch return null after one successful parse, until the observer resets it on
     * a version or language change.
     */
    private boolean mInitialized = false;

    private HashSet<String> mDownloadedUrls = new HashSet<>();

    private List<FastSearchItem> mDefaultFastSearchItems = new ArrayList<>();
    /**
     * Replaced with a new list in onPostExecute rather than mutated, so a caller holding an
     * earlier reference keeps the old items.
     */
    private List<FastSearchItem> mFastSearchItems = new ArrayList<>();

    public class FastSearchItem {
        public String icon;
        public String title;
        public String rule;
    }

    public static interface Listener {
        void onFastSearchLoadComplete(List<FastSearchItem> list);
    }

    DataSetObserver observer = new DataSetObserver() {

        @Override
        public void onChanged() {
            // Reloads when the new hash is non-empty and differs from the stored one, or when the
            // language changed. Example: stored "a", new "b" reloads; new "" reloads only on a
            // language change. The new hash is stored as soon as the reload is scheduled, before
            // the background parse finishes.
            if (mContext != null) {
                String lastHash = FastSearchVersionableData.getInstance().getLastVersionHash(mContext);
                String newHash = FastSearchVersionableData.getInstance().getVersionHash(mContext);
                boolean isLanguageChaged = FastSearchVersionableData.getInstance().isLanguageChanged();
                if ((!TextUtils.isEmpty(newHash) && !TextUtils.equals(lastHash, newHash))
                        || isLanguageChaged) {
                    mInitialized = false;
                    initFastSearchOnMainThread();
                    FastSearchVersionableData.getInstance().setLastVersionHash(mContext, newHash);
                    FastSearchVersionableData.getInstance().setLanguageChanged(false);
                }
            }
        }
    };

    private FastSearchDataProvider(Context context) {
        mContext = context;
        // Registered once, because the constructor only runs when getInstance has no instance yet.
        HomePageDataUpdator.getInstance().registerObserver(observer);

        new AsyncTask<Void, Void, List<FastSearchItem>>() {

            @Override
            protected List<FastSearchItem> doInBackground(Void... params) {
                return initDefaultFastSearch();
            }

            @Override
            protected void onPostExecute(List<FastSearchItem> result) {
                if (result != null) {
                    // Appended on the main thread, so getDefaultItems returns an empty list until
                    // the asset has been parsed.
                    mDefaultFastSearchItems.addAll(result);
                }
            }
        }.execute();
    }

    public static FastSearchDataProvider getInstance(Context context) {
        if (sInstance == null) {
            // Holding the application context keeps the singleton from retaining the caller's
            // Activity.
            sInstance = new FastSearchDataProvider(context.getApplicationContext());
        }
        return sInstance;
    }

    public void registerListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Reads the whole asset into a buffer sized by available() and parses it with org.json. A
     * shortcut missing title, icon or rule throws JSONException, which makes the whole result
     * null, as does a missing "shortcuts" key. Icon decode failures are swallowed, so the item is
     * still listed, just without a cached bitmap.
     */
    public List<FastSearchItem> initDefaultFastSearch() {
        try (InputStream is = mContext.getAssets().open("fastsearch/fastsearch.json")) {
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            String json = new String(buffer);
            JSONObject obj = new JSONObject(json);
            if (obj.has("shortcuts")) {
                List<FastSearchItem> list = new ArrayList<>();
                JSONArray array = obj.getJSONArray("shortcuts");
                for (int i = 0, size = array.length(); i < size; ++i) {
                    JSONObject object = (JSONObject) array.get(i);
                    FastSearchItem item = new FastSearchItem();
                    item.title = object.getString("title");
                    item.icon = object.getString("icon");
                    item.rule = object.getString("rule");
                    list.add(item);
                    try (InputStream icon = mContext.getAssets().open(item.icon)) {
                        Bitmap bitmap = BitmapFactory.decodeStream(icon);
                        sImagePool.put(item.icon, bitmap);
                    } catch (Exception e) {
                    }
                }
                return list;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<FastSearchItem> getDefaultItems() {
        return mDefaultFastSearchItems;
    }

    public List<FastSearchItem> getItems() {
        return mFastSearchItems;
    }

    /**
     * Drops one trailing slash, then keeps the text after the last slash. Example: "a/b/c/"
     * becomes "c"; "c" has no slash, so lastIndexOf gives -1 and the whole string is kept. Null or
     * empty input gives null.
     */
    private String castUrlToHash(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url.substring(url.lastIndexOf("/") + 1);
    }

    private boolean hasBitmapFile(String url) {
        byte[] data = getData(castUrlToHash(url));
        // True only for stored data with at least one byte.
        return data != null && data.length != 0;
    }

    /**
     * Checks the cache first, then reads the stored file named by the URL's last segment and
     * decodes it. Only successful decodes are cached, so a failed decode returns null and is
     * retried on the next call.
     */
    public Bitmap getBitmap(String url) {
        Bitmap bitmap = sImagePool.get(url);
        if (bitmap == null) {
            byte[] data = getData(castUrlToHash(url));
            if (data != null && data.length != 0) {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null) {
                    sImagePool.put(url, bitmap);
                }
            } else {
                return null;
            }
        }
        return bitmap;
    }

    /**
     * Copies the stream fully into memory in 4096-byte chunks. Returns null when no holder is
     * available or a read fails; the holder is closed in every case.
     */
    private byte[] getData(String hash) {
        byte[] buf;
        ZipStreamHolder zis = null;
        try {
            zis = FastSearchVersionableData.getInstance().getInputStream(mContext, hash, true);
            if (zis == null) {
                return null;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = zis.getStream().read(buffer)) > 0) {
                // Transferring the data directly from input to output.
                baos.write(buffer, 0, count);
            }
            baos.flush();
            buf = baos.toByteArray();
            return buf;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (zis != null) {
                zis.close();
            }
        }
        return null;
    }

    /**
     * A null result, whether already initialized, missing data, no shortcuts or a failure, leaves
     * mFastSearchItems unchanged and notifies nobody.
     */
    public void initFastSearchOnMainThread() {
        new AsyncTask<Void, Void, List<FastSearchItem>>() {

            protected List<FastSearchItem> doInBackground(Void... args) {
                return initFastSearch();
            }

            @Override
            public void onPostExecute(List<FastSearchItem> list) {
                if (list != null) {
                    mFastSearchItems = list;
                    notifyUpdated(list);
                }
            }
        }.execute();
    }

    private List<FastSearchItem> initFastSearch() {
        List<FastSearchItem> list = new ArrayList<>();
        // Checked after the list is allocated, so an initialized provider still returns null
        // rather than the empty list.
        if (mInitialized) return null;
        ZipStreamHolder zis = null;
        try {
            zis = FastSearchVersionableData.getInstance().getInputStream(mContext, null, false);
            if (zis == null) {
                return null;
            } else {
                JsonReader reader = new JsonReader(new InputStreamReader(zis.getStream(), "UTF-8"));
                JsonParser parser = new JsonParser();
                JsonElement root = parser.parse(reader);
                JsonObject obj = root.getAsJsonObject();
                if (obj.has("shortcuts")) {
                    JsonArray array = obj.getAsJsonArray("shortcuts");
                    // After this clear, default icons keyed by asset path are no longer cached, so
                    // getBitmap for them falls back to the versioned files.
                    sImagePool.clear();
                    List<String> icons = new ArrayList<>();
                    for (JsonElement element : array) {
                        JsonObject object = element.getAsJsonObject();
                        FastSearchItem item = new FastSearchItem();
                        item.title = object.get("title").getAsString();
                        item.icon = object.get("icon").getAsString();
                        item.rule = object.get("rule").getAsString();
                        icons.add(item.icon);
                        list.add(item);
                    }
                    // With an unbounded queue, ThreadPoolExecutor never grows beyond its two core
                    // threads, and allowCoreThreadTimeOut lets both end after one idle second.
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 3, 1, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>());
                    executor.allowCoreThreadTimeOut(true);
                    List<Future> futures = new ArrayList<>();
                    for (String iconUrl : icons) {
                        // Only icons with no non-empty stored file are fetched; each FileWriteTask
                        // gets the URL's last segment as the file name, so getData can later find
                        // it under the same name.
                        if (!hasBitmapFile(iconUrl)) {
                            futures.add(
                                    executor.submit(
                                            new FileWriteTask(
                                                    mContext,
                                                    castUrlToHash(iconUrl),
                                                    FastSearchVersionableData.getInstance().getVersionableImageFileFolder(mContext).getAbsolutePath(),
                                                    iconUrl,
                                                    null)));
                        }
                    }
                    // Blocks the background thread until every download ends. Failures are only
                    // logged, so the list is still returned and icons that failed later give null
                    // from getBitmap.
                    for (Future future : futures) {
                        try {
                            future.get();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                    }
                    executor.shutdown();
                    // Set only here, after a parse that found shortcuts, so failures allow a retry
                    // on the next call.
                    mInitialized = true;
                    return list;
                }
                return null;
            }
        } catch (Exception e) {
            // Any exception, including a shortcut missing a field or a non-object root, ends the
            // load with null.
            LogUtil.e("FastSearchDataProvider", "Failed to parse searchEngine source file");
            e.printStackTrace();
            return null;
        } finally {
            if (zis != null) {
                zis.close();
            }
        }
    }

    /**
     * Runs on the main thread when called from onPostExecute; every listener receives the same
     * list instance that was just stored in mFastSearchItems.
     */
    public void notifyUpdated(List<FastSearchItem> list) {
        Iterator<Listener> iter = mListeners.iterator();
        while (iter.hasNext()) {
            iter.next().onFastSearchLoadComplete(list);
        }
    }

}
