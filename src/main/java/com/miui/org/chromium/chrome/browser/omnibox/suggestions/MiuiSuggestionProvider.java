/*
 * Fetches site autocomplete suggestions for a typed prefix from a remote endpoint on a background
 * looper and hands them to one listener as SuggestItem lists. query stores the prefix and request
 * id in a single reusable SearchTask, removes any pending post of it and posts it again. Rapid
 * queries therefore collapse into the latest one that has not yet started. The response's "sites"
 * array becomes the items, marked "search" when a site has no URL and "website" otherwise. The
 * provider is a lazily created singleton holding the application context.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common.annotation.KeepAll;
import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.JsonUtils;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.intent.ApiRequestHelper;
import miui.globalbrowser.common_business.intent.SuggestionStore;

/**
 * Provider for obtaining search suggestions from the suggestion server.
 */
public class MiuiSuggestionProvider {
    /**
     * The class-name string serves as the monitor that guards singleton creation.
     */
    private final static String LOCK = MiuiSuggestionProvider.class.getName();

    private static MiuiSuggestionProvider instance;

    private SuggestionStore dataSource;
    private Handler handler = null;
    private SearchTask searchTask = null;
    private SuggestionListener listener;
    private Context appContext;

    private SuggestionResult lastResult;

    private MiuiSuggestionProvider(Context ctx) {
        this.appContext = ctx.getApplicationContext();
        // Work posted to this handler runs on the shared short-task looper, so fetches never run
        // on the caller's thread.
        handler = new Handler(BrowserExecutorManager.getLooperForRunShortTime()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        dataSource.load();
                        break;
                    case 1:
                        dataSource.update();
                        break;
                }
            }
        };
        dataSource = SuggestionStore.getInstance(this.appContext);
        searchTask = new SearchTask();
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static MiuiSuggestionProvider getInstance(Context ctx) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new MiuiSuggestionProvider(ctx);
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the handler's thread. The prefix is sent trimmed. An exception anywhere in the
     * request or parse is swallowed, and the listener is not notified for that request.
     */
    private void fetchSuggestions(long requestId, CharSequence request) {
        String ts = String.valueOf(System.currentTimeMillis());
        String url = ApiUrls.siteAutocompleteUrl;

        Map<String, String> params = new HashMap<>();
        params.put("timestamp", ts);
        params.put("version_code", String.valueOf(20210915));
        params.put("server_code", "100");
        params.put("r", AppConstants.region);
        params.put("l", AppConstants.language);
        params.put("version_name", "3.8.1");
        params.put("pkg", "com.example.app");
        params.put("prefix", request.toString().trim());

        try {
            String resp = ApiRequestHelper.request(url, params);
            // The previous result object is emptied in place before being replaced, so any holder
            // of it sees cleared fields.
            if (lastResult != null) lastResult.clear();
            if (!TextUtils.isEmpty(resp)) {
                ByteArrayInputStream is = new ByteArrayInputStream(resp.getBytes("UTF-8"));
                lastResult = SuggestionResult.deserialize(new JsonReader(new InputStreamReader(is, "UTF-8")));
            } else {
                lastResult = null;
            }
            SuggestItem[] data = null;
            // A missing, null or empty "sites" array leaves data null, and the listener then
            // receives an empty list.
            if (null != lastResult &&
                    null != lastResult.result &&
                    lastResult.result.length > 0) {
                data = new SuggestItem[lastResult.result.length];
                for (int i = 0; i < lastResult.result.length; i++) {
                    String query = lastResult.result[i].getUrl();
                    // A site with a null or empty URL becomes a search item for its title;
                    // otherwise it is a website item with that URL.
                    boolean isQuery = TextUtils.isEmpty(query);
                    data[i] = new SuggestItem(lastResult.result[i].getTitle(), query,
                            isQuery ? "search" : "website");
                }
            }
            // Reports the untrimmed request with its id so the listener can match results to the
            // query it issued.
            notifyListener(request, requestId, data);
        } catch (Exception e) {}
    }
    /**
     * The listener is read at call time; with none set, the results are dropped. The list passed
     * on is never null.
     */
    private void notifyListener(CharSequence query, long requestId, SuggestItem[] data) {
        if (listener != null) {
            List<SuggestItem> items = new ArrayList<>();
            if (data != null) {
                items.addAll(Arrays.asList(data));
            }
            listener.onSuggestionsReady(query, requestId, items);
        }
    }
    private void post(Runnable r) {
        handler.post(r);
    }
    private void cancel(Runnable r) {
        handler.removeCallbacks(r);
    }

    public void setListener(SuggestionListener l) {
        this.listener = l;
    }
    public void query(long requestId, CharSequence request) {
        searchTask.start(requestId, request);
    }

    private class SearchTask implements Runnable {
        private CharSequence query;
        private long requestId;

        /**
         * Removing a queued copy of this same Runnable before posting leaves at most one pending
         * run, which reads the latest query and id.
         */
        public void start(long requestId, CharSequence query) {
            this.query = query;
            this.requestId = requestId;
            cancel(this);
            MiuiSuggestionProvider.this.post(this);
        }

        @Override
        public void run() {
            fetchSuggestions(requestId, query);
        }
    }

    @KeepAll
    public static class SuggestionResult {
        public String message;
        public String query;
        public int status;
        public SiteSuggestion[] result;

        private SuggestionResult(String message, String query, int status, SiteSuggestion[] result) {
            this.message = message;
            this.query = query;
            this.status = status;
            this.result = result;
        }

        /**
         * Reads only the "sites" key and skips every other value, so message and query stay null
         * and status stays -1. An object without "sites" yields a null result array.
         */
        public static SuggestionResult deserialize(JsonReader reader) throws IOException {
            String message = null;
            String query = null;
            int status = -1;
            SiteSuggestion[] result = null;

            reader.beginObject();
            while (reader.hasNext()) {
                String tag = reader.nextName();
                if (tag.equals("sites")) {
                    result = JsonUtils.readArray(reader, new SiteSuggestion.Deserializer(), SiteSuggestion.class);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            return new SuggestionResult(message, query, status, result);
        }

        /**
         * Resets the strings to empty rather than null and the status to -1.
         */
        public void clear() {
            this.message = "";
            this.query = "";
            this.status = -1;
            this.result = null;
        }
    }

    /**
     * Called on the provider's background thread, not the thread that called query.
     */
    public interface SuggestionListener {
        /**
         * Called when the suggestions are ready.
         */
        void onSuggestionsReady(CharSequence request, long requestId, List<SuggestItem> suggestItems);
    }
}
