/*
 * Loads a JSON description of search engines through SearchEngineDataUpdater and serves engine
 * lists, default engine, search URIs, titles and icons from the parsed SearchEngineSet. Most
 * getters load the set lazily on first use, guarded by the engineSetLoaded flag. Icons are looked
 * up in a static bitmap cache, then in files stored by the updater, and are queued for background
 * download when those files are missing; packaged drawables are the fallback. When
 * CacheUpdateManager reports a new data version, the set is re-parsed and uncached icons are
 * fetched off the main thread. Afterwards the default engine is applied and DataSetObservers and
 * EngineObservers are notified.
 */
package com.miui.org.chromium.chrome.browser.search;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.datacache.CacheUpdateManager;
import com.miui.org.chromium.chrome.browser.datacache.SearchEngineDataUpdater;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.annotation.KeepAll;
import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.util.JsonUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.DownloadResultListener;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.intent.FileWriteTask;
import miui.globalbrowser.common_business.provider.ResourceProviderBase.ZipStreamHolder;

/**
 * Extends DataSetObservable so that notifyChanged() reaches registered DataSetObservers when icons
 * arrive or data is reloaded; EngineObserver callbacks are a separate channel.
 */
public class SearchEngineDataProvider extends DataSetObservable {
    /**
     * Lazily created singleton; see getInstance.
     */
    private static SearchEngineDataProvider instance = null;
    protected SearchEngineSet searchEngineSet;
    /**
     * Static, so it is shared by every instance; keyed by the asset URL passed to getIcon. A
     * bitmap is stored only after it decodes to non-null.
     */
    private static final Map<String, Bitmap> bitmapCache = new HashMap(30);
    /**
     * Asset URLs already handed to downloadIcon; an asset already in this set is not queued again.
     */
    private HashSet<String> pendingIconUrls = new HashSet();
    private static final String TAG = SearchEngineDataProvider.class.getName();
    /**
     * Set to true only after a successful parse, and reset to false when new data arrives so that
     * the next access parses again.
     */
    protected boolean engineSetLoaded = false;
    protected Context context;
    /**
     * Receivers of onEngineLoaded and onEngineChanged, called in HashSet iteration order.
     */
    protected Set<EngineObserver> engineObservers = new HashSet();
    /**
     * Registered with CacheUpdateManager by the Context constructor, so it runs whenever cached
     * data is reported as changed.
     */
    DataSetObserver settingsObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (SearchEngineDataProvider.this.context != null) {
                String oriEnginelabel = SearchEngineDataUpdater.getInstance().getLastVersionHash(SearchEngineDataProvider.this.context);
                String newEnginelabel = SearchEngineDataUpdater.getInstance().getLocalVersion(SearchEngineDataProvider.this.context);
                boolean needDownLoad = SearchEngineDataUpdater.getInstance().needDownload();
                // Reloads when the local version is non-empty and differs from the last saved
                // hash, or when the updater asks for a download. Example: saved "a", local "b"
                // reloads; local empty with needDownload false does nothing.
                if ((!TextUtils.isEmpty(newEnginelabel) && !TextUtils.equals(oriEnginelabel, newEnginelabel)) || needDownLoad) {
                    // Cleared before prefetchIcons so its background loadSearchEngineSet parses
                    // the new data instead of returning early.
                    SearchEngineDataProvider.this.engineSetLoaded = false;
                    SearchEngineDataProvider.this.prefetchIcons();
                    // Saving the hash makes a later onChanged with the same version a no-op.
                    // notifyEngineChanged fires right away, before the background reload finishes;
                    // the loaded callback comes later from onPostExecute.
                    SearchEngineDataUpdater.getInstance().saveLastVersionHash(SearchEngineDataProvider.this.context, newEnginelabel);
                    SearchEngineDataUpdater.getInstance().setNeedDownload(false);
                    SearchEngineDataProvider.this.notifyEngineChanged();
                }
            }

        }
    };

    /**
     * Re-parses the set on a background thread, downloads every icon file not yet in the versioned
     * directory and waits for them. Then, on the main thread, it applies the default engine and
     * notifies observers.
     */
    private void prefetchIcons() {
        (new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Cleared again here so the parse happens even if another call set the flag after
                // onChanged cleared it.
                SearchEngineDataProvider.this.engineSetLoaded = false;
                SearchEngineDataProvider.this.loadSearchEngineSet();
                if (SearchEngineDataProvider.this.searchEngineSet != null && SearchEngineDataProvider.this.searchEngineSet.data != null && SearchEngineDataProvider.this.searchEngineSet.data.values().size() != 0) {
                    File cacheDir = SearchEngineDataUpdater.getInstance().getVersionedDir(SearchEngineDataProvider.this.context);
                    // File.list() returns null when the directory is missing or unreadable, so the
                    // null check leaves the cached set empty and every icon is downloaded.
                    String[] cachedFileNames = cacheDir.list();
                    HashSet<String> cacheFileSet = new HashSet();
                    if (cachedFileNames != null) {
                        cacheFileSet.addAll(Arrays.asList(cachedFileNames));
                    }

                    // file name -> url of every icon that is not cached yet
                    Map<String, String> iconMap = new HashMap();
                    // Each item adds up to five icon URLs. Keys are file names, so two URLs with
                    // the same last path segment collapse into one download, and the later one
                    // wins.
                    Iterator iterator = SearchEngineDataProvider.this.searchEngineSet.data.values().iterator();

                    while (iterator.hasNext()) {
                        SearchEngineDataProvider.SearchEngineItem searchEngineItem = (SearchEngineDataProvider.SearchEngineItem) iterator.next();

                        String fileName;
                        fileName = SearchEngineDataProvider.this.getFileName(searchEngineItem.ic_search_engine);
                        // getFileName returns null for an empty URL, so absent icon fields and
                        // files already on disk are both skipped.
                        if (!TextUtils.isEmpty(fileName) && !cacheFileSet.contains(fileName)) {
                            iconMap.put(fileName, searchEngineItem.ic_search_engine);
                        }
                        fileName = SearchEngineDataProvider.this.getFileName(searchEngineItem.ic_search_logo);
                        if (!TextUtils.isEmpty(fileName) && !cacheFileSet.contains(fileName)) {
                            iconMap.put(fileName, searchEngineItem.ic_search_logo);
                        }
                        fileName = SearchEngineDataProvider.this.getFileName(searchEngineItem.miui_search_logo);
                        if (!TextUtils.isEmpty(fileName) && !cacheFileSet.contains(fileName)) {
                            iconMap.put(fileName, searchEngineItem.miui_search_logo);
                        }
                        fileName = SearchEngineDataProvider.this.getFileName(searchEngineItem.ic_search_engine_white);
                        if (!TextUtils.isEmpty(fileName) && !cacheFileSet.contains(fileName)) {
                            iconMap.put(fileName, searchEngineItem.ic_search_engine_white);
                        }
                        fileName = SearchEngineDataProvider.this.getFileName(searchEngineItem.img);
                        if (!TextUtils.isEmpty(fileName) && !cacheFileSet.contains(fileName)) {
                            iconMap.put(fileName, searchEngineItem.img);
                        }
                    }

                    try {
                        if (iconMap.size() > 0) {
                            // Two core threads with an unbounded queue; with an unbounded
                            // LinkedBlockingQueue a ThreadPoolExecutor does not grow past its core
                            // size. Core timeout lets idle threads end after one second.
                            ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 3, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue());
                            executor.allowCoreThreadTimeOut(true);
                            List<Future<?>> executorList = new ArrayList();
                            iterator = iconMap.keySet().iterator();

                            while (iterator.hasNext()) {
                                String fileName = (String) iterator.next();
                                String url = iconMap.get(fileName);
                                // The listener is null; progress is observed only through the
                                // returned futures.
                                Future<?> future = executor.submit(new FileWriteTask(SearchEngineDataProvider.this.context, fileName, cacheDir.getAbsolutePath(), url, (DownloadResultListener) null));
                                if (future != null) {
                                    executorList.add(future);
                                }
                            }

                            iterator = executorList.iterator();

                            // Waits on each download so onPostExecute runs only after all icon
                            // attempts end. A failed or interrupted task is printed and the loop
                            // goes on to the rest.
                            while (iterator.hasNext()) {
                                Future<?> future = (Future) iterator.next();

                                try {
                                    future.get();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Reached after every future has completed, so shutdown only releases
                            // the threads.
                            executor.shutdown();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Both branches return true, and onPostExecute does not read the result.
                    return true;
                } else {
                    return true;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Runs on the main thread. With external search enabled, nothing here happens: no
                // default engine is applied and no observer is notified.
                if (!BrowserPreferences.isExternalSearch()) {
                    // The preference is updated before SearchEngineManager refreshes and before
                    // the two notifications go out.
                    SearchEngineDataProvider.this.applyDefaultEngine();
                    SearchEngineManager.getInstance(SearchEngineDataProvider.this.context).refresh();
                    SearchEngineDataProvider.this.notifyChanged();
                    SearchEngineDataProvider.getInstance(SearchEngineDataProvider.this.context).notifyEngineLoaded();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads the whole named asset from the updater's store into memory. Returns null when nothing
     * can be opened or an IOException occurs; the holder is closed in finally on every path.
     */
    private byte[] readCachedBytes(String assetName) {
        ZipStreamHolder inputStreamHolder = null;

        byte[] result;
        try {
            inputStreamHolder = SearchEngineDataUpdater.getInstance().openData(this.context, assetName, true);
            if (inputStreamHolder == null) {
                return null;
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];

            int num;
            // read returns -1 at end of stream, which ends the copy in 4096-byte chunks.
            while ((num = inputStreamHolder.getStream().read(buffer)) > 0) {
                outputStream.write(buffer, 0, num);
            }

            outputStream.flush();
            return outputStream.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            result = null;
        } finally {
            if (inputStreamHolder != null) {
                inputStreamHolder.close();
            }

        }

        return result;
    }

    /**
     * The first caller's application context is kept for the life of the singleton; later contexts
     * are ignored.
     */
    public static SearchEngineDataProvider getInstance(Context context) {
        if (instance == null) {
            instance = new SearchEngineDataProvider(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Leaves context null and registers no observer; onChanged, applyDefaultEngine and
     * getSearchEngines check for a null context and then skip their context work.
     */
    protected SearchEngineDataProvider() {
    }

    /**
     * Stores the application context and subscribes settingsObserver so data updates trigger a
     * reload.
     */
    protected SearchEngineDataProvider(Context context) {
        this.context = context.getApplicationContext();
        CacheUpdateManager.getInstance().registerObserver(this.settingsObserver);
    }

    /**
     * Parses the engine JSON once. The lock is the static TAG string, so it is shared by all
     * instances. When no stream opens or parsing throws, the flag stays false and the old
     * searchEngineSet is kept, so the next call tries again.
     */
    private void loadSearchEngineSet() {
        synchronized (TAG) {
            if (this.engineSetLoaded) {
                return;
            }

            ZipStreamHolder resourceStream = null;

            try {
                resourceStream = SearchEngineDataUpdater.getInstance().openData(this.context, null, false);
                if (resourceStream != null) {
                    this.searchEngineSet = SearchEngineDataProvider.SearchEngineSet.deserialize(new JsonReader(new InputStreamReader(resourceStream.getStream(), "UTF-8")));
                    // Set only after deserialize returns, so a parse exception leaves the flag
                    // false.
                    this.engineSetLoaded = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (resourceStream != null) {
                    resourceStream.close();
                }

            }
        }
    }

    /**
     * Loads data if needed, then checks whether the label is a key of the data map. With external
     * search enabled it loads SearchEngineConfigs instead, and the lookup uses whatever
     * searchEngineSet already holds.
     */
    private synchronized boolean hasEngine(String label) {
        if (!this.engineSetLoaded) {
            if (BrowserPreferences.isExternalSearch()) {
                SearchEngineConfigs.getInstance(this.context).load();
            } else {
                this.loadSearchEngineSet();
            }
        }
        return this.searchEngineSet != null && this.searchEngineSet.data.containsKey(label);
    }

    /**
     * Queues one background download per asset URL. On success the written file is decoded, cached
     * under the URL, and notifyChanged lets views redraw. On failure nothing happens and the URL
     * stays in pendingIconUrls, so it is not queued again.
     */
    private void downloadIcon(final String assetName) {
        // Captured as a final local so the success callback can rebuild the file path.
        final String fileDir = SearchEngineDataUpdater.getInstance().getVersionedDir(this.context).getAbsolutePath();
        if (this.pendingIconUrls.contains(assetName)) {
            return;
        }

        this.pendingIconUrls.add(assetName);
        BrowserExecutorManager.postForLongTimeTasks(new FileWriteTask(this.context, this.getFileName(assetName), SearchEngineDataUpdater.getInstance().getVersionedDir(this.context).getAbsolutePath(), assetName, new DownloadResultListener() {
            @Override
            public void onSuccess() {
                Bitmap bitmap = BitmapFactory.decodeFile(new File(fileDir, getFileName(assetName)).getPath());
                bitmapCache.put(assetName, bitmap);
                SearchEngineDataProvider.this.notifyChanged();
            }

            @Override
            public void onFailure() {
            }
        }));
    }

    protected String getFileName(String assetName) {
        if (TextUtils.isEmpty(assetName)) {
            return null;
        } else {
            if (assetName.endsWith("/")) {
                assetName = assetName.substring(0, assetName.length() - 1);
            }

            return assetName.substring(assetName.lastIndexOf("/") + 1);
        }
    }

    /**
     * Lookup order: static cache, then the stored file named after the URL's last segment, then
     * resIdentifier when non-zero, then defaultResId. A missing or empty file queues a download;
     * this call still returns a fallback, and the downloaded bitmap is used on a later call.
     */
    public Bitmap getIcon(String assetName, int resIdentifier, int defaultResId) {
        Bitmap result = bitmapCache.get(assetName);
        if (result == null) {
            byte[] bytes = this.readCachedBytes(this.getFileName(assetName));
            // A file that exists but fails to decode does not trigger a download; the result falls
            // through to the resource fallbacks.
            if (bytes != null && bytes.length != 0) {
                result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (result != null) {
                    bitmapCache.put(assetName, result);
                }
            } else {
                this.downloadIcon(assetName);
            }
        }

        // getIdentifier returns 0 when no drawable has the built name, so the step is skipped and
        // the default resource is used.
        if (result == null && resIdentifier != 0) {
            result = BitmapFactory.decodeResource(this.context.getResources(), resIdentifier);
        }

        if (result == null) {
            result = BitmapFactory.decodeResource(this.context.getResources(), defaultResId);
        }

        return result;
    }

    /**
     * The current engine comes from preferences; returns null when that name is empty.
     */
    public Bitmap getCurrentEngineIcon(SearchEngineDataProvider.IconType type) {
        String label = this.getCurrentEngine();
        return TextUtils.isEmpty(label) ? null : this.getIconOf(label, type);
    }

    /**
     * Null when the set could not be loaded or the JSON had no "default_search_engine" object.
     */
    public String getDefaultEngineName() {
        if (!this.engineSetLoaded) {
            this.loadSearchEngineSet();
        }

        return this.searchEngineSet != null && this.searchEngineSet.default_search_engine != null ? this.searchEngineSet.default_search_engine.name : null;
    }

    /**
     * Returns the list's own spelling of a case-insensitive match, otherwise the input unchanged.
     * Example: list ["Foo"] and label "FOO" gives "Foo"; label "bar" gives "bar".
     */
    public String matchEngineName(String label) {
        String[] engines = this.getSearchEngines();
        if (engines != null) {
            for (String name : engines) {
                if (!TextUtils.isEmpty(name) && name.equalsIgnoreCase(label)) {
                    return name;
                }
            }
        }

        return label;
    }

    /**
     * A known label uses the item's URL field for the type, plus a drawable named from the item's
     * title. An empty or unknown label is first resolved through SearchEngineChecker and then uses
     * only packaged drawables named from that label, because the asset is "".
     */
    public Bitmap getIconOf(String label, SearchEngineDataProvider.IconType type) {
        boolean isKeyNotMatch = TextUtils.isEmpty(label) || !this.hasEngine(label);

        if (isKeyNotMatch) {
            // The resolved label is used only to build drawable names; the data map is not
            // consulted for it.
            label = SearchEngineChecker.getInstance(AppInfo.getAppContext()).resolveEngine(label);
        }

        Bitmap icon = null;

        switch (type) {
            case SEARCH_ENGINE:
                // Drawable names are lowercased, for example title "Foo" gives
                // "ic_search_engine_foo".
                icon = isKeyNotMatch ? this.getIcon("", this.context.getResources().getIdentifier(("ic_search_engine_" + label).toLowerCase(), "drawable", this.context.getPackageName()), R.drawable.search_engine_default_icon) : this.getIcon(this.searchEngineSet.data.get(label).ic_search_engine, this.context.getResources().getIdentifier(("ic_search_engine_" + searchEngineSet.data.get(label).title).toLowerCase(), "drawable", this.context.getPackageName()), R.drawable.search_engine_default_icon);

                break;
            case MIUI_SEARCH_LOGO:
                // Shares the "ic_search_logo_" drawable prefix with SEARCH_LOGO; it differs in the
                // item field read and the default drawable.
                icon = isKeyNotMatch ? this.getIcon("", this.context.getResources().getIdentifier(("ic_search_logo_" + label).toLowerCase(), "drawable", this.context.getPackageName()), R.drawable.search_logo_miui_default) : this.getIcon(this.searchEngineSet.data.get(label).miui_search_logo, this.context.getResources().getIdentifier(("ic_search_logo_" + searchEngineSet.data.get(label).title).toLowerCase(), "drawable", this.context.getPackageName()), R.drawable.search_logo_miui_default);

                break;
            case SEARCH_ENGINE_WHITE:
                icon = isKeyNotMatch ? this.getIcon("", this.context.getResources().getIdentifier(("ic_search_engine_white_" + label).toLowerCase(), "drawable", this.context.getPackageName()), R.drawable.search_engine_white_default_icon) : this.getIcon(this.searchEngineSet.data.get(label).ic_search_engine_white, this.context.getResources().getIdentifier(("ic_search_engine_white_" + searchEngineSet.data.get(label).title).toLowerCase(), "drawable", this.context.getPackageName()), R.drawable.search_engine_white_default_icon);

                break;
            case SEARCH_ENGINE_HEAD:
                // The head icon URL comes from the item's img field.
                icon = isKeyNotMatch ? this.getIcon("", this.context.getResources().getIdentifier(("ic_search_engine_head_" + label).toLowerCase(), "drawable", this.context.getPackageName()), R.drawable.search_engine_head_default_icon) : this.getIcon(this.searchEngineSet.data.get(label).img, this.context.getResources().getIdentifier(("ic_search_engine_head_" + searchEngineSet.data.get(label).title).toLowerCase(), "drawable", this.context.getPackageName()), R.drawable.search_engine_head_default_icon);

                break;
            case SEARCH_LOGO:
                icon = isKeyNotMatch ? this.getIcon("", this.context.getResources().getIdentifier(("ic_search_logo_" + label).toLowerCase(), "drawable", this.context.getPackageName()), R.drawable.search_logo_default) : this.getIcon(this.searchEngineSet.data.get(label).ic_search_logo, this.context.getResources().getIdentifier(("ic_search_logo_" + searchEngineSet.data.get(label).title).toLowerCase(), "drawable", this.context.getPackageName()), R.drawable.search_logo_default);

                break;
            default:
                break;
        }
        return icon;
    }

    /**
     * Falls back to the given key when the engine is unknown, its title is empty, or the lookup
     * throws.
     */
    public String getItemTitle(String assetName) {
        if (!this.hasEngine(assetName)) {
            return assetName;
        } else {
            try {
                String title = this.searchEngineSet.data.get(assetName).getTitle();
                return !TextUtils.isEmpty(title) ? title : assetName;
            } catch (Exception e) {
                LogUtil.e(TAG, "Failed to getItemTitle");
                e.printStackTrace();
                return assetName;
            }
        }
    }

    /**
     * Read from preferences, not from the parsed set, so it may name an engine missing from the
     * set.
     */
    public String getCurrentEngine() {
        return BrowserPreferences.getInstance().getSearchEngineName();
    }

    /**
     * Array order follows toContent: label, keyword, favicon_uri, search_uri, encoding,
     * suggest_uri. Returns null for an unknown label.
     */
    public String[] getEngineContent(String label) {
        return this.hasEngine(label) ? this.searchEngineSet.data.get(label).toContent() : null;
    }

    /**
     * Returns the "search_engines" array from the JSON. When the set or the array is unavailable
     * and a local version is recorded, both the version record and the stored data are cleared
     * through the updater before returning null.
     */
    public String[] getSearchEngines() {
        if (!this.engineSetLoaded) {
            this.loadSearchEngineSet();
        }

        if (searchEngineSet != null && this.searchEngineSet.search_engines != null) {
            return this.searchEngineSet.search_engines;
        } else {
            if (context != null && (!TextUtils.isEmpty(SearchEngineDataUpdater.getInstance().getLocalVersion(context)))) {
                SearchEngineDataUpdater.getInstance().removeLocalVersion(context);
                SearchEngineDataUpdater.getInstance().clearData(context);
            }
            return null;
        }
    }

    /**
     * Builds name variants without reading the set. Example: "foo" gives {"search_foo",
     * "ic_search_engine_foo", "foo"}.
     */
    public String[] getIconKeys(String assetName) {
        if (!this.engineSetLoaded) {
            this.loadSearchEngineSet();
        }

        return new String[]{"search_" + assetName, "ic_search_engine_" + assetName, assetName};
    }

    /**
     * Null for an unknown engine, an absent search_uri, or a lookup that throws.
     */
    public String getSearchUri(String assetName) {
        if (!this.hasEngine(assetName)) {
            return null;
        } else {
            try {
                return this.searchEngineSet.data.get(assetName).search_uri;
            } catch (Exception e) {
                LogUtil.e(TAG, "Failed to getExtra");
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * True when the set failed to load, and true by default when the JSON lacks "googleDivide".
     */
    public boolean isGoogleDivide() {
        if (!this.engineSetLoaded) {
            this.loadSearchEngineSet();
        }

        return this.searchEngineSet == null || this.searchEngineSet.googleDivide;
    }

    /**
     * Calls onEngineLoaded on each registered observer; the list is iterated directly.
     */
    public void notifyEngineLoaded() {
        Iterator iterator = this.engineObservers.iterator();

        while (iterator.hasNext()) {
            SearchEngineDataProvider.EngineObserver observer = (SearchEngineDataProvider.EngineObserver) iterator.next();
            observer.onEngineLoaded();
        }

    }

    /**
     * Calls onEngineChanged on each registered observer; onChanged triggers this before the
     * background reload finishes.
     */
    public void notifyEngineChanged() {
        Iterator iterator = this.engineObservers.iterator();

        while (iterator.hasNext()) {
            SearchEngineDataProvider.EngineObserver observer = (SearchEngineDataProvider.EngineObserver) iterator.next();
            observer.onEngineChanged();
        }

    }

    /**
     * Decides whether the new default engine replaces the stored choice. If it matches the
     * previously recorded default, the SearchEngineObserver callbacks are only told it was
     * checked. Otherwise it is recorded, and the preference is set unless the user modified it to
     * an engine still in search_engines (compared ignoring case). Example: user chose "foo", new
     * default "bar", list ["foo","baz"] keeps "foo"; list ["bar"] switches to "bar".
     */
    protected void applyDefaultEngine() {
        if ((searchEngineSet == null) || (searchEngineSet.default_search_engine == null)) return;
        if (context == null) return;
        try {
            // The channel detection and logo update run before the name checks, even when the
            // default name turns out empty.
            BrowserPreferences.detectClientChannel(context);
            SearchLogoHelper.getInstance(context, IconType.MIUI_SEARCH_LOGO).update(context);
            String newDefaultEngine = searchEngineSet.default_search_engine.name;
            // An empty default returns before the recorded old engine is touched.
            if (TextUtils.isEmpty(newDefaultEngine)) return;

            if (TextUtils.equals(newDefaultEngine, SearchEngineDataUpdater.getInstance().getOldSearchEngine(context))) {
                ObserverManager.getCallBackInterface(SearchEngineObserver.class).onDefaultEngineChecked();
            } else {
                SearchEngineDataUpdater.getInstance().setOldSearchEngine(context, newDefaultEngine);
                String currentEngine = BrowserPreferences.getInstance().getRawSearchEngine();
                // With no stored "search_engine" key and a different raw engine, the default is
                // written directly; an equal engine falls through to the modified check below.
                if (!BrowserPreferences.getInstance().hasPreferenceKey("search_engine") && !newDefaultEngine.equals(currentEngine)) {
                    BrowserPreferences.getInstance().setSearchEngine(newDefaultEngine);
                } else {
                    if (!BrowserPreferences.getInstance().isSearchEngineModified()) {
                        BrowserPreferences.getInstance().setSearchEngine(newDefaultEngine);
                    } else {
                        // keep a user-chosen engine that is still offered
                        boolean canUpdate = true;
                        if (searchEngineSet.search_engines != null) {
                            for (String engine : searchEngineSet.search_engines) {
                                if (TextUtils.isEmpty(engine)) continue;
                                if (engine.equalsIgnoreCase(currentEngine)) {
                                    canUpdate = false;
                                    break;
                                }
                            }
                        }
                        if (canUpdate) {
                            BrowserPreferences.getInstance().setSearchEngine(newDefaultEngine);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Chooses which item URL field, drawable name prefix and default drawable getIconOf uses.
     */
    public static enum IconType {
        SEARCH_ENGINE,
        SEARCH_LOGO,
        MIUI_SEARCH_LOGO,
        SEARCH_ENGINE_WHITE,
        SEARCH_ENGINE_HEAD;

        private IconType() {
        }
    }

    /**
     * Receivers of notifyEngineChanged (new data version seen) and notifyEngineLoaded (reload and
     * default engine applied).
     */
    public interface EngineObserver {
        void onEngineChanged();

        void onEngineLoaded();
    }

    /**
     * Holds the "default_search_engine" JSON object; only "name" is read, other keys are skipped,
     * and name stays null when absent.
     */
    @KeepAll
    protected static class DefaultSearchEngineData {
        public final String name;

        private DefaultSearchEngineData(String name) {
            this.name = name;
        }

        public static SearchEngineDataProvider.DefaultSearchEngineData deserialize(JsonReader reader) throws IOException {
            String name = null;
            reader.beginObject();

            while (reader.hasNext()) {
                String label = reader.nextName();
                if (label.equals("name")) {
                    name = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
            return new SearchEngineDataProvider.DefaultSearchEngineData(name);
        }
    }

    /**
     * One engine entry from the "data" map. Icon fields hold URLs whose last path segment names
     * the stored file.
     */
    @KeepAll
    protected static class SearchEngineItem {
        /**
         * Static and overwritten by every deserialize call with the current locale, e.g. "en_US",
         * or "en" without a country, or null without a language.
         */
        public static String info;
        public final String encoding;
        public final String favicon_uri;
        public final String keyword;
        public final String label;
        public final String search_uri;
        public final String suggest_uri;
        public final String title;
        public final String ic_search_engine;
        public final String ic_search_logo;
        public final String miui_search_logo;
        public final String ic_search_engine_white;
        public final String img;
        public final String extra;
        public final int show_suggest_app;
        public final boolean specified;

        private SearchEngineItem(String encoding, String faviconUri, String keyword, String label, String searchUri, String suggestUri, String title, String icSearchEngine, String icSearchLogo, String miuiSearchLogo, String icSearchEngineWhite, String img, String extra, int showSuggestApp, boolean isSpecified) {
            this.encoding = encoding;
            this.favicon_uri = faviconUri;
            this.keyword = keyword;
            this.label = label;
            this.search_uri = searchUri;
            this.suggest_uri = suggestUri;
            this.title = title;
            this.ic_search_engine = icSearchEngine;
            this.ic_search_logo = icSearchLogo;
            this.miui_search_logo = miuiSearchLogo;
            this.ic_search_engine_white = icSearchEngineWhite;
            this.img = img;
            this.extra = extra;
            this.show_suggest_app = showSuggestApp;
            this.specified = isSpecified;
        }

        /**
         * Every key is optional: missing ones keep null, 0 or false, and unknown keys are skipped
         * so extra JSON fields do not break parsing.
         */
        public static SearchEngineDataProvider.SearchEngineItem deserialize(JsonReader reader) throws IOException {
            String language = Locale.getDefault().getLanguage();
            String country = Locale.getDefault().getCountry();
            if (language != null && language.length() > 0) {
                if (country != null && country.length() > 0) {
                    info = language + "_" + country;
                } else {
                    info = language;
                }
            } else {
                info = null;
            }
            String encoding = null;
            String faviconUri = null;
            String keyword = null;
            String label = null;
            String searchUri = null;
            String suggestUri = null;
            String title = null;
            String icSearchEngine = null;
            String icSearchLogo = null;
            String miuiSearchLogo = null;
            String icSearchEngineWhite = null;
            String img = null;
            String extra = null;
            int showSuggestApp = 0;
            boolean isSpecified = false;
            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("encoding")) {
                    encoding = reader.nextString();
                } else if (name.equals("favicon_uri")) {
                    faviconUri = reader.nextString();
                } else if (name.equals("keyword")) {
                    keyword = reader.nextString();
                } else if (name.equals("label")) {
                    label = reader.nextString();
                } else if (name.equals("search_uri")) {
                    searchUri = reader.nextString();
                } else if (name.equals("suggest_uri")) {
                    suggestUri = reader.nextString();
                } else if (name.equals("title")) {
                    title = reader.nextString();
                } else if (name.equals("ic_search_engine_v7")) {
                    icSearchEngine = reader.nextString();
                } else if (name.equals("ic_search_logo")) {
                    icSearchLogo = reader.nextString();
                } else if (name.equals("miui_search_logo")) {
                    miuiSearchLogo = reader.nextString();
                } else if (name.equals("ic_search_engine_white")) {
                    icSearchEngineWhite = reader.nextString();
                } else if (name.equals("img")) {
                    img = reader.nextString();
                } else if (name.equals("extra")) {
                    extra = reader.nextString();
                } else if (name.equals("show_suggest_app")) {
                    showSuggestApp = reader.nextInt();
                } else if (name.equals("specified")) {
                    isSpecified = reader.nextBoolean();
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
            return new SearchEngineDataProvider.SearchEngineItem(encoding, faviconUri, keyword, label, searchUri, suggestUri, title, icSearchEngine, icSearchLogo, miuiSearchLogo, icSearchEngineWhite, img, extra, showSuggestApp, isSpecified);
        }

        public String getTitle() {
            return this.title;
        }

        /**
         * The fixed order here is what getEngineContent callers receive.
         */
        public String[] toContent() {
            return new String[]{this.label, this.keyword, this.favicon_uri, this.search_uri, this.encoding, this.suggest_uri};
        }

        /**
         * Adapts deserialize to JsonUtils.ObjectReader so JsonUtils.readMap can build the data
         * map.
         */
        public static class ItemReader extends JsonUtils.ObjectReader<SearchEngineDataProvider.SearchEngineItem> {
            public ItemReader() {
            }

            @Override
            public SearchEngineDataProvider.SearchEngineItem read2(JsonReader reader) throws IOException {
                return SearchEngineDataProvider.SearchEngineItem.deserialize(reader);
            }
        }
    }

    /**
     * The parsed top-level JSON object; fields are final and set only by deserialize.
     */
    @KeepAll
    protected static class SearchEngineSet {
        /**
         * Keyed by the JSON "data" object's keys, which hasEngine and the getters look up. Null
         * when the JSON has no "data" key.
         */
        public final HashMap<String, SearchEngineItem> data;
        public final SearchEngineDataProvider.DefaultSearchEngineData default_search_engine;
        public final String[] search_engines;
        public final String[] title_bar_search_engines;
        public final int specifiedCount;
        public final int unSpecifiedCount;
        public final boolean googleDivide;
        public final boolean switchHeader;

        private SearchEngineSet(HashMap<String, SearchEngineItem> data, DefaultSearchEngineData defaultSearchEngine, String[] searchEngines, String[] titleBarSearchEngines, int specifiedCount, int unSpecifiedCount, boolean googleDivide, boolean switchHeader) {
            this.data = data;
            this.default_search_engine = defaultSearchEngine;
            this.search_engines = searchEngines;
            this.title_bar_search_engines = titleBarSearchEngines;
            this.specifiedCount = specifiedCount;
            this.unSpecifiedCount = unSpecifiedCount;
            this.googleDivide = googleDivide;
            this.switchHeader = switchHeader;
        }

        /**
         * Absent keys keep defaults: googleDivide true, switchHeader false, counts 0, everything
         * else null.
         */
        public static SearchEngineDataProvider.SearchEngineSet deserialize(JsonReader reader) throws IOException {
            HashMap data = null;
            DefaultSearchEngineData defaultSearchEngine = null;
            String[] searchEngines = null;
            String[] titleBarSearchEngines = null;
            int specifiedCount = 0;
            int unSpecifiedCount = 0;
            boolean googleDivide = true;
            boolean switchHeader = false;
            reader.beginObject();

            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("data")) {
                    data = JsonUtils.readMap(reader, new SearchEngineItem.ItemReader());
                } else if (name.equals("default_search_engine")) {
                    defaultSearchEngine = DefaultSearchEngineData.deserialize(reader);
                } else if (name.equals("search_engines")) {
                    searchEngines = JsonUtils.readStringArray(reader);
                } else if (name.equals("title_bar_search_engines")) {
                    titleBarSearchEngines = JsonUtils.readStringArray(reader);
                } else if (name.equals("specifiedCount")) {
                    specifiedCount = reader.nextInt();
                } else if (name.equals("unSpecifiedCount")) {
                    unSpecifiedCount = reader.nextInt();
                } else if (name.equals("googleDivide")) {
                    googleDivide = reader.nextBoolean();
                } else if (name.equals("switchHeader")) {
                    switchHeader = reader.nextBoolean();
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();
            return new SearchEngineSet(data, defaultSearchEngine, searchEngines, titleBarSearchEngines, specifiedCount, unSpecifiedCount, googleDivide, switchHeader);
        }
    }
}
