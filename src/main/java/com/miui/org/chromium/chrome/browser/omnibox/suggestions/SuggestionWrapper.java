/*
 * Merges suggestions from three sources into one list for the address bar or the search box: local
 * history and bookmarks, the MIUI provider and a search-engine provider. A single shared instance
 * registers itself as listener on all three providers. query starts requests or reuses cached
 * results, and each provider callback moves onto the main-thread handler, stores its list in a
 * field and reposts the merged list built from the latest fields. Results for each prefixed query
 * string are kept in access-ordered caches that overflow into soft references. A 500 ms delayed
 * message posts a fallback result when the MIUI source has not answered, and results reach the UI
 * only while a listener is set.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import miui.globalbrowser.common.annotation.KeepAll;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.NetworkUtil;

public class SuggestionWrapper implements MiuiSuggestionProvider.SuggestionListener,
        ServerSuggestionProvider.ServerListener, SearchHistoryDataProvider.SuggestionsListener {

    private static final String TAG = "com.miui.org.chromium.chrome.browser.omnibox.suggestions.SuggestionWrapper";
    private static SuggestionWrapper instance = null;
    /**
     * Text of the latest query, written on every query call and reset by clearLastQuery.
     */
    public static String lastQuery = "";

    private SearchHistoryDataProvider searchHistoryProvider = null;
    /**
     * Holds the latest MIUI-provider results, filled in the onSuggestionsReady that takes a search
     * id, not the results of serverProvider.
     */
    private List<SuggestItem> serverSuggestions = null;
    private List<SuggestItem> searchEngineSuggestions = null;
    private List<SuggestItem> historySuggestions = null;

    private SuggestionConfig.SuggestFromType scene = SuggestionConfig.SuggestFromType.ADDRESS_BAR;
    private SuggestionListener listener = null;
    private MiuiSuggestionProvider miuiProvider = null;
    private ServerSuggestionProvider serverProvider = null;
    private Context context;
    /**
     * Cap on history rows in the address-bar list; extra history items are cut off.
     */
    private int maxHistoryCount = 4;

    private SuggestionWrapper(Context context) {
        // Keeps the application context, since the static instance is never released.
        this.context = context.getApplicationContext();
        searchEngineSuggestions = new ArrayList<>();
        serverSuggestions = new ArrayList<>();
        historySuggestions = new ArrayList<>();
        miuiProvider = MiuiSuggestionProvider.getInstance(context);
        serverProvider = ServerSuggestionProvider.getInstance(context);
        searchHistoryProvider = SearchHistoryDataProvider.getInstance(context);
        miuiProvider.setListener(this);
        serverProvider.setListener(this);
        searchHistoryProvider.setSuggestionsListener(this);
    }

    /**
     * 有界面时设置Listener，使query结果有效，界面消失时调用此方法使query结果无效
     */
    public static void clearListener() {
        if (instance != null) {
            instance.listener = null;
        }
    }

    private void scheduleQuery(long searchId, CharSequence constraint) {
        Bundle bundle = new Bundle();
        bundle.putLong("searchId", searchId);
        bundle.putCharSequence("sequence", constraint);

        // Only one message 1 is pending at a time: each new query cancels the earlier one and
        // restarts the 500 ms wait, so fast typing produces one fallback, for the last text.
        Message msg = Message.obtain();
        msg.what = 1;
        msg.obj = bundle;
        handler.removeMessages(1);
        handler.sendMessageDelayed(msg, 500);
    }

    public static void clearLastQuery() {
        lastQuery = "";
    }

    private void removeDuplicates(List<SuggestItem> list) {
        List<String> urls = new ArrayList<>();
        Iterator<SuggestItem> iterator = list.iterator();
        while (iterator.hasNext()) {
            SuggestItem item = iterator.next();
            if (item == null)
                continue;

            // Items are keyed by URL, or by title when the URL is empty; null items and items with
            // neither key are kept as they are. The first item with a key wins, so in the address
            // bar a history entry beats a later MIUI or search-engine entry for the same URL.
            String key = item.getUrl();
            if (TextUtils.isEmpty(key))
                key = item.title;
            if (TextUtils.isEmpty(key))
                continue;

            if (urls.contains(key)) {
                iterator.remove();
            } else {
                urls.add(key);
            }
        }
    }

    HashMap<CharSequence, SoftReference<SuggestionCache>> softMiuiCache = new HashMap<>();
    /**
     * The third argument true makes the LinkedHashMap access-ordered, so reads move an entry to
     * the newest end and the eldest entry is the least recently used.
     */
    private HashMap<CharSequence, SuggestionCache> miuiCache = new LinkedHashMap<CharSequence, SuggestionCache>(
            15, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CharSequence, SuggestionCache> eldest) {
            // Once a put makes 31 entries, the least recently used entry moves into the soft map
            // and is dropped here; the soft map has no bound, and the collector may clear its
            // values under memory pressure.
            if (size() > 30) {
                softMiuiCache.put(eldest.getKey(), new SoftReference<>(eldest.getValue()));
                return true;
            } else {
                return false;
            }
        }
    };

    private SuggestionCache getMiuiSuggestions(CharSequence key) {
        // The strong cache is tried first, and its get refreshes the entry's recency; a soft entry
        // whose value has been cleared counts as a miss.
        if (miuiCache.containsKey(key))
            return miuiCache.get(key);
        if (softMiuiCache.containsKey(key) && softMiuiCache.get(key).get() != null)
            return softMiuiCache.get(key).get();
        return null;
    }

    HashMap<CharSequence, SoftReference<SuggestionCache>> softSearchCache = new HashMap<>();
    /**
     * Same two-tier scheme as miuiCache, but holding only history and bookmark results under the
     * history_bookmark_ prefix.
     */
    private HashMap<CharSequence, SuggestionCache> searchCache = new LinkedHashMap<CharSequence, SuggestionCache>(
            15, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CharSequence, SuggestionCache> eldest) {
            if (size() > 30) {
                softSearchCache.put(eldest.getKey(), new SoftReference<>(eldest.getValue()));
                return true;
            } else {
                return false;
            }
        }
    };

    private SuggestionCache getSearchSuggestions(CharSequence key) {
        if (searchCache.containsKey(key))
            return searchCache.get(key);
        if (softSearchCache.containsKey(key) && softSearchCache.get(key).get() != null)
            return softSearchCache.get(key).get();
        return null;
    }

    public static SuggestionWrapper getInstance(Context context) {
        if (instance == null) {
            // Created once, from whichever context asks first; later calls ignore their context.
            synchronized (TAG) {
                if (instance == null) {
                    instance = new SuggestionWrapper(context);
                }
            }
        }
        return instance;
    }

    private void postResults(
            final List<SuggestItem> miuiSuggestions,
            final List<SuggestItem> searchEngineSuggestions,
            final List<SuggestItem> historySuggestions,
            final long searchId, final CharSequence constraint) {
        // Merging runs on the main looper; the parameters shadow the fields of the same names, so
        // the lists used are the ones passed at post time, held by reference rather than copied.
        handler.post(new Runnable() {
            @Override
            public void run() {
                boolean hasMIUIQuickApp = false;
                List<SuggestItem> list = new ArrayList<>();
                // A null or empty constraint is reported as the empty query.
                String query = TextUtils.isEmpty(constraint) ? "" : constraint
                        .toString();
                switch (scene) {
                    case ADDRESS_BAR:
                        int historySize = historySuggestions.size();
                        // Example: six history items with a cap of 4 keep the first four, then all
                        // MIUI items and all search-engine items follow, and removeDuplicates
                        // drops the repeats.
                        boolean isOverflow = historySize > maxHistoryCount;
                        list.addAll(isOverflow ? historySuggestions.subList(0, maxHistoryCount) : historySuggestions);

                        if (miuiSuggestions != null && miuiSuggestions.size() != 0) {
                            list.addAll(miuiSuggestions);
                        }

                        if (searchEngineSuggestions != null
                                && searchEngineSuggestions.size() > 0) {
                            list.addAll(searchEngineSuggestions);
                        }

                        removeDuplicates(list);

                        break;
                    case SEARCH_BOX:
                        // The search box leaves out history and every MIUI item of type website,
                        // keeps the other MIUI items first and search-engine items after, and
                        // removes no duplicates.
                        if (miuiSuggestions != null) {
                            for (SuggestItem suggestItem : miuiSuggestions) {
                                if (!"website".equals(suggestItem.type)) {
                                    list.add(suggestItem);
                                    if (!hasMIUIQuickApp) {
                                        hasMIUIQuickApp = true;
                                    }
                                }
                            }
                        }

                        if (searchEngineSuggestions != null) {
                            list.addAll(searchEngineSuggestions);
                        }
                        break;
                    default:
                        break;
                }
                notifyListener(list, query);

            }
        });
    }

    private void notifyListener(List<SuggestItem> list, String query) {
        // Results posted after clearListener arrive here and are discarded.
        if (listener != null) {
            listener.onSuggestionsResult(list, query);
        }
    }

    public interface SuggestionListener {
        void onSuggestionsResult(List<SuggestItem> list, String query);
    }

    public final void setScene(final SuggestionConfig.SuggestFromType type) {
        if (scene != type) {
            scene = type;
        }
    }

    public void setListener(SuggestionListener listener) {
        if (this.listener != listener) {
            this.listener = listener;
        }
    }

    void query(CharSequence constraint) {
        lastQuery = constraint.toString();
        // Wall-clock milliseconds serve as this query's search id and are passed on to the
        // providers and the results.
        long elapsedTime = System.currentTimeMillis();
        switch (scene) {
            case ADDRESS_BAR:
                // Address bar only: a non-empty cached history list is replayed at once through
                // the history callback; otherwise the local provider is asked and answers later
                // through that same callback.
                SuggestionCache cache = getSearchSuggestions("history_bookmark_" + constraint);
                if (cache != null && cache.items != null && cache.items.size() != 0) {
                    onSuggestionsReady(constraint, cache.items);
                } else {
                    searchHistoryProvider.requestSuggestions(constraint);
                }
                break;
            default:
                break;
        }

        // The fallback is armed before the cache checks, and the branches below cancel it when it
        // is not needed.
        scheduleQuery(elapsedTime, constraint);
        SuggestionCache mMIUICache = getMiuiSuggestions("miui_" + constraint);
        // Search-engine results are stored in the MIUI cache under the search_ prefix, so both
        // lookups go through getMiuiSuggestions.
        SuggestionCache mSearchEngineCache = getMiuiSuggestions("search_" + constraint);
        int flag = 0;

        // Flag 4 means no network and 8 means incognito; incognito is checked last and wins when
        // both hold, though both take the same path below.
        if (!NetworkUtil.hasNetwork(context)) {
            handler.removeMessages(1);
            flag = 4;
        }
        if (LogUtil.enable()) {
            LogUtil.d(TAG, "start query flag is " + flag);
        }
        // in incognito mode, only cached and local results are shown
        if (BrowserPreferences.getInstance().isIncognitoModeEnabled()) {
            handler.removeMessages(1);
            flag = 8;
        }

        if (flag != 0) {
            if (flag == 4 || flag == 8) {
                // No provider is asked: only cached MIUI and search-engine lists are posted,
                // together with the current history list, which may still be from an earlier query
                // while the history request is running.
                List<SuggestItem> mMIUIResults = mMIUICache != null ? mMIUICache.items : null;
                List<SuggestItem> mSearchEngineResults = mSearchEngineCache != null ? mSearchEngineCache.items
                        : null;
                postResults(mMIUIResults, mSearchEngineResults,
                        historySuggestions, elapsedTime, constraint);
            }
        } else {
            if (mMIUICache != null) {
                // A cached MIUI list is copied in and the fallback cancelled, since there is no
                // MIUI request to wait for.
                serverSuggestions = new ArrayList<>(mMIUICache.items);
                handler.removeMessages(1);
            } else if (constraint.length() <= 20) {
                miuiProvider.query(elapsedTime, constraint);
            }

            if (mSearchEngineCache != null) {
                searchEngineSuggestions = new ArrayList<>(
                        mSearchEngineCache.items);
            } else {
                // A miss clears the old search-engine list, so results for an earlier query are
                // not merged into this one.
                if (searchEngineSuggestions != null) {
                    searchEngineSuggestions.clear();
                }
            }

            // Cached search-engine results are posted at once with no request; otherwise the
            // search-engine provider is queried and answers in onServerSuggestionsReady.
            if (searchEngineSuggestions != null
                    && !searchEngineSuggestions.isEmpty()) {
                postResults(serverSuggestions, searchEngineSuggestions,
                        historySuggestions, elapsedTime, constraint);
            } else {
                serverProvider.query(elapsedTime, constraint);
            }
        }

    }

    private void cacheSearchResult(String key, SuggestionCache cache) {
        // Stores a copy of the item list, so later changes to the caller's list leave the cached
        // entry unchanged.
        SuggestionCache newCache = new SuggestionCache(cache);
        if (!searchCache.containsValue(newCache)) {
            searchCache.put(key, newCache);
        }
    }

    private void cacheMiuiResult(String key, SuggestionCache cache) {
        SuggestionCache newCache = new SuggestionCache(cache);
        if (!miuiCache.containsValue(newCache)) {
            miuiCache.put(key, newCache);
        }
    }

    /**
     * Bound to the main looper: provider callbacks, fallbacks and merges all run on that thread,
     * one after another.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Bundle bundle = (Bundle) msg.obj;
                long searchId = bundle.getLong("searchId");
                CharSequence constraint = bundle.getCharSequence("sequence");
                // Fallback when the MIUI source is slow: posts the current search-engine and
                // history lists with no MIUI items.
                postResults(null, searchEngineSuggestions, historySuggestions,
                        searchId, constraint);
            }
        };
    };

    @Override
    public void onServerSuggestionsReady(final CharSequence constraint, final long searchId,
            final List<SuggestItem> results) {
        if (LogUtil.enable() && results != null) {
            LogUtil.d(TAG, "onFinishGetDataFromSearchEngine : " + constraint
                    + ", result size is " + results.size());
        }
        // Unlike the MIUI callback, this one leaves the pending fallback in place.
        handler.post(new Runnable() {

            @Override
            public void run() {
                searchEngineSuggestions = results;
                postResults(serverSuggestions, searchEngineSuggestions,
                        historySuggestions, searchId, constraint);
                // Only non-empty results are cached, so an empty answer is requested again the
                // next time the same text is queried.
                if (searchEngineSuggestions != null && searchEngineSuggestions.size() > 0) {
                    cacheMiuiResult("search_" + String.valueOf(constraint), new SuggestionCache(
                            searchId, searchEngineSuggestions));
                }
            }

        });
    }

    @Override
    public void onSuggestionsReady(final CharSequence constraint, final long searchId, final List<SuggestItem> results) {
        if (LogUtil.enable() && results != null) {
            LogUtil.d(TAG, "onFinishGetDataFromServer : " + constraint
                    + ", result size is " + results.size());
        }
        // A MIUI answer makes the fallback unnecessary, since this callback posts a merged list
        // itself.
        handler.removeMessages(1);
        handler.post(new Runnable() {

            @Override
            public void run() {
                serverSuggestions = results;
                postResults(serverSuggestions, searchEngineSuggestions,
                        historySuggestions, searchId, constraint);
                if (serverSuggestions != null && serverSuggestions.size() > 0) {
                    cacheMiuiResult("miui_" + String.valueOf(constraint),
                            new SuggestionCache(searchId, serverSuggestions));
                }
            }

        });
    }

    /**
     * Callback from the local history provider, also called directly by query to replay cached
     * history.
     */
    @Override
    public void onSuggestionsReady(final CharSequence constraint, final List<SuggestItem> results) {
        LogUtil.d(TAG, "onFinishGetDataFromLocal");
        handler.post(new Runnable() {
            @Override
            public void run() {
                historySuggestions = results;
                if (historySuggestions != null && historySuggestions.size() > 0) {
                    cacheSearchResult("history_bookmark_" + String.valueOf(constraint),
                            new SuggestionCache(0L, historySuggestions));
                }
                // Without a network or in incognito mode no provider callback follows, so the
                // history callback posts the merge itself, using only the cached MIUI and
                // search-engine lists; when online, history waits for the next provider or
                // fallback post.
                if (!NetworkUtil.hasNetwork(context)
                        || BrowserPreferences.getInstance().isIncognitoModeEnabled()) {
                    SuggestionCache miuiCached = getMiuiSuggestions("miui_" + constraint);
                    SuggestionCache searchCached = getMiuiSuggestions("search_" + constraint);
                    postResults(miuiCached != null ? miuiCached.items : null,
                            searchCached != null ? searchCached.items : null,
                            historySuggestions, 0L, constraint);
                }
            }
        });
    }

    private class SuggestionCache {
        public List<SuggestItem> items;

        /**
         * Only the items are kept; the search id is accepted but not stored.
         */
        SuggestionCache(long searchId, List<SuggestItem> items) {
            this.items = items;
        }

        SuggestionCache(SuggestionCache cache) {
            // Shallow copy: the list is new, but the SuggestItem objects are shared.
            this.items = new ArrayList<>(cache.items);
        }
    }

    public void clearSearchCache() {
        // Clears only the history and bookmark caches; MIUI and search-engine results stay cached.
        searchCache.clear();
        softSearchCache.clear();
    }

    @KeepAll
    private class SuggestionRule {
        public int priority;
        public RuleEntry[] entries;

        private class RuleEntry {
        }
    }
}
