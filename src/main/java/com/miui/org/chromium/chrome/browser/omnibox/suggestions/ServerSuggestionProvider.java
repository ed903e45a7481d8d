/*
 * Fetches search phrase completions from the selected engine's suggest uri on a handler looper and
 * hands them to one listener. query() writes the newest id and text into one shared QueryTask and
 * reposts it, so a run that has not started yet is replaced by the next. When the task runs, it
 * calls fetch(), which builds the request, reads the second element of the JSON answer and returns
 * the phrases. It then reports them with the text and id it ran with. The listener is called on
 * the handler's looper thread.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.search.SearchEngineInfo;
import com.miui.org.chromium.chrome.browser.search.SearchEngines;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.RetrofitHelper;

/**
 * Asks the chosen search engine's suggestion server (its suggest uri) for phrases that complete
 * the typed text. The answer is the OpenSearch suggestions format: ["text", ["phrase", ...]].
 * Rapid queries collapse into one request for the newest text.
 */
public class ServerSuggestionProvider {
    private static final String TAG = "ServerSuggestionProvider";
    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static ServerSuggestionProvider instance;
    private final Context context;
    private final Handler handler;
    private final QueryTask task = new QueryTask();
    private ServerListener listener;

    public interface ServerListener {
        void onServerSuggestionsReady(CharSequence constraint, long searchId, List<SuggestItem> results);
    }

    private ServerSuggestionProvider(Context context) {
        // Only the application context is kept, because the singleton outlives any activity that
        // asks for it.
        this.context = context.getApplicationContext();
        this.handler = new Handler(BrowserExecutorManager.getLooperForRunShortTime());
    }

    public static synchronized ServerSuggestionProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ServerSuggestionProvider(context);
        }
        return instance;
    }

    public void setListener(ServerListener listener) {
        this.listener = listener;
    }

    public void query(long searchId, CharSequence constraint) {
        // The fields are written before the repost, so a pending run picks up the newest values;
        // e.g. query(1, "a") then query(2, "ab") before the task starts gives one run for id 2 and
        // "ab".
        task.searchId = searchId;
        task.constraint = constraint;
        // Removing first keeps at most one pending run in the queue.
        handler.removeCallbacks(task);
        handler.post(task);
    }

    /** The engine's phrases for the text; empty when the engine has no suggest uri or the request fails. */
    List<SuggestItem> fetch(String text) {
        List<SuggestItem> items = new ArrayList<>();
        // The engine is looked up again on every fetch, so an engine change in preferences applies
        // to the next query.
        SearchEngineInfo engine = SearchEngines.createSearchEngineInfo(context, BrowserPreferences.getInstance().getSearchEngineName());
        String url = engine == null ? null : engine.getSuggestUriForQuery(text);
        if (TextUtils.isEmpty(url)) {
            return items;
        }
        try {
            String body = RetrofitHelper.fetchString(new ApiRequest.Builder(url).build());
            // Index 1 of the answer holds the phrases; when it is missing or not an array, phrases
            // is null and the loop adds nothing. E.g. ["ab",["abc","abd"]] gives two items.
            JSONArray phrases = new JSONArray(body).optJSONArray(1);
            for (int i = 0; phrases != null && i < phrases.length(); i++) {
                String phrase = phrases.optString(i);
                if (!TextUtils.isEmpty(phrase)) {
                    // Phrases get an empty url and type "suggest", which marks them as searches
                    // rather than addresses.
                    items.add(new SuggestItem(phrase, "", "suggest"));
                }
            }
        } catch (Exception e) {
            // Network and parse failures alike are only logged, and whatever items were gathered
            // are still returned.
            LogUtil.w(TAG, "suggestions failed for " + url, e);
        }
        return items;
    }

    private class QueryTask implements Runnable {
        long searchId;
        CharSequence constraint;

        @Override
        public void run() {
            // Both fields are read once at the start, so the report carries the values this run
            // fetched with.
            CharSequence text = constraint;
            long id = searchId;
            // The request uses the trimmed text, while the listener gets back the untrimmed
            // constraint.
            List<SuggestItem> items = fetch(text.toString().trim());
            if (listener != null) {
                listener.onServerSuggestionsReady(text, id, items);
            }
        }
    }
}
