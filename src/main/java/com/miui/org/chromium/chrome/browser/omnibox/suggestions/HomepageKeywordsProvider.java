/*
 * Loads a JSON payload of homepage hot keywords from DataSourceManager, parses it with Gson's
 * streaming JsonReader into a ServerData holding Keyword arrays, and keeps the results in instance
 * fields. The UpdateListener callback onUpdate runs loadKeywords, which replaces the keywords, top
 * keywords, row count and analytics flags together and then hands the new keywords array to the
 * registered KeywordsListener. Parsing reads fields by name, skips unknown keys, and leaves absent
 * keys at null, 0 or false.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.miui.org.chromium.chrome.browser.datasource.DataSourceManager;

import java.io.IOException;
import java.io.InputStreamReader;

import miui.globalbrowser.common.annotation.KeepAll;
import miui.globalbrowser.common.util.JsonUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.provider.DataProvider;

public class HomepageKeywordsProvider implements DataSourceManager.UpdateListener {
    private static final String TAG = HomepageKeywordsProvider.class.getName();
    private Context context;
    private boolean keywordShownAnalyticsEnabled;
    private boolean keywordClickAnalyticsEnabled;
    private int pageRow;
    private Keyword[] keywords;
    private Keyword[] topKeywords;
    private KeywordsListener listener;

    private static HomepageKeywordsProvider INSTANCE;

    /**
     * 拉取热词列表的数据
     */
    @KeepAll
    public static class ServerData {
        public final String update_time;

        public final String hash;

        public final Keyword[] keywords;
        public final int pageRow;
        public final Keyword[] topKeywords;

        public final boolean isKeywordShownAnalyticsEnabled;
        public final boolean isKeywordClickAnalyticsEnabled;

        private ServerData(String update_time, String hash, Keyword[] keywords, Keyword[] topKeywords,
                           int pageRow, boolean isKeywordShownAnalyticsEnabled, boolean isKeywordClickAnalyticsEnabled){
            this.update_time = update_time;
            this.hash = hash;
            this.keywords = keywords;
            this.pageRow = pageRow;
            this.topKeywords = topKeywords;
            this.isKeywordShownAnalyticsEnabled = isKeywordShownAnalyticsEnabled;
            this.isKeywordClickAnalyticsEnabled = isKeywordClickAnalyticsEnabled;
        }

        /**
         * Expects the reader positioned at the start of a JSON object and consumes it to its
         * closing brace; key order does not matter, and a repeated key keeps its last value.
         */
        public static ServerData deserialize(final JsonReader reader) throws IOException {
            String update_time = null, hash = null;

            Keyword[] keywords = null;

            Keyword[] topKeywords = null;
            int pageRow = 0;

            boolean isKeywordShownAnalyticsEnabled = false, isKeywordClickAnalyticsEnabled = false;

            reader.beginObject();
            while (reader.hasNext()){
                String name=reader.nextName();
                if (name.equals("update_time")){
                    update_time=reader.nextString();
                }else if (name.equals("hash")){
                    hash=reader.nextString();
                }else if (name.equals("keywords")){
                    keywords = JsonUtils.readArray(reader, new Keyword.KeywordTypeAdapter(), Keyword.class);
                }else if (name.equals("page_row")){
                    // Works for a JSON string or number, since nextString returns numbers as text.
                    String pageRowText = reader.nextString();
                    // An empty value yields 2 rows, "3" yields 3; if page_row is absent pageRow
                    // stays 0, and non-numeric text throws NumberFormatException, which
                    // loadKeywords catches.
                    pageRow = TextUtils.isEmpty(pageRowText) ? 2 : Integer.valueOf(pageRowText);
                }else if (name.equals("global_top")){
                    topKeywords = JsonUtils.readArray(reader, new Keyword.KeywordTypeAdapter(), Keyword.class);
                }else if (name.equals("e")){
                    isKeywordShownAnalyticsEnabled = reader.nextBoolean();
                }else if (name.equals("c")){
                    isKeywordClickAnalyticsEnabled = reader.nextBoolean();
                }else {
                    // skipValue consumes an entire nested value, so the next nextName call stays
                    // aligned on a key.
                    reader.skipValue();
                }
            }
            // Consumes the closing brace so that a caller reading an enclosing structure can
            // continue past this object.
            reader.endObject();

            return new ServerData(update_time, hash, keywords, topKeywords, pageRow, isKeywordShownAnalyticsEnabled, isKeywordClickAnalyticsEnabled);
        }
    }

    public interface KeywordsListener {
        void onKeywordsLoaded(Keyword[] keywords);
    }

    /**
     * 热词的数据结构
     */
    @KeepAll
    public static class Keyword {
        /**
         * t holds the title and ex the extra text, matching the JSON keys "t" and "ex" read in
         * deserialize.
         */
        public String id, type, t, url, position, clickMonUrl, viewMonUrl, ex;
        public boolean red;

        /**
         * deserialize never fills these; they stay null until setRow or setColumn is called.
         */
        public String row, column;

        private Keyword(String id, String type, String title, String url, boolean red,
                        String position, String clickMonUrl, String viewMonUrl, String extra){
            this.id = id;
            this.type = type;
            this.t = title;
            this.url = url;
            this.red = red;
            this.position = position;
            this.clickMonUrl = clickMonUrl;
            this.viewMonUrl = viewMonUrl;
            this.ex = extra;
        }

        public void setRow(String row) {
            this.row = row;
        }
        public void setColumn(String column) {
            this.column = column;
        }

        /**
         * Same pattern as ServerData.deserialize: one object per call, unknown keys skipped,
         * missing keys left null or false.
         */
        public static Keyword deserialize(final JsonReader reader) throws IOException {
            String id = null, type = null, title = null, url = null, position = null, clickMonUrl = null,
                    viewMonUrl = null, extra = null;
            boolean red = false;

            reader.beginObject();
            while (reader.hasNext()){
                String name=reader.nextName();
                if (name.equals("id")){
                    id=reader.nextString();
                }else if (name.equals("cate")){
                    // The JSON key "cate" is stored in the type field.
                    type=reader.nextString();
                }else if (name.equals("t")){
                    title=reader.nextString();
                }else if (name.equals("url")){
                    url=reader.nextString();
                }else if (name.equals("red")){
                    red=reader.nextBoolean();
                }else if (name.equals("pos")){
                    position=reader.nextString();
                }else if(name.equals("clickMonUrl")){
                    clickMonUrl = reader.nextString();
                }else if (name.equals("viewMonUrl")){
                    viewMonUrl = reader.nextString();
                }else if (name.equals("ex")){
                    extra = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            return new Keyword(id, type, title, url, red, position, clickMonUrl, viewMonUrl, extra);
        }

        /**
         * Lets JsonUtils.readArray build a Keyword[] by delegating each array element to
         * Keyword.deserialize.
         */
        public static class KeywordTypeAdapter extends JsonUtils.ElementReader {
            @Override
            public Keyword read(JsonReader reader) throws IOException {
                return Keyword.deserialize(reader);
            }
        }
    }

    /**
     * Only the regular keywords are passed on; topKeywords, pageRow and the analytics flags stay
     * in this object's fields.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.onKeywordsLoaded(keywords);
        }
    }

    @Override
    public void onUpdate() {
        loadKeywords();
    }

    /**
     * Fields are assigned only after the whole payload parses, so a failure partway through keeps
     * the previous values and the listener is not called.
     */
    private void loadKeywords() {
        InputStreamReader in = null;
        DataProvider.Result response = null;

        long start = System.currentTimeMillis();

        try {
            response = DataSourceManager.getInstance().load(context, "", false);
            in = new InputStreamReader(response.getInputStream(), "UTF-8");
            // Any IOException or parse error thrown here reaches the catch below, which prints the
            // stack trace and swallows it.
            ServerData serverData = ServerData.deserialize(new JsonReader(in));
            this.keywords = serverData.keywords;
            this.topKeywords = serverData.topKeywords;
            this.pageRow = serverData.pageRow;
            this.keywordShownAnalyticsEnabled = serverData.isKeywordShownAnalyticsEnabled;
            this.keywordClickAnalyticsEnabled = serverData.isKeywordClickAnalyticsEnabled;

            // Runs after every field is assigned, so a listener that reads back this object sees
            // the new data.
            notifyListener();

            if (LogUtil.isEnabled()) {
                // The measured time covers loading, parsing and the listener callback.
                LogUtil.log(TAG, "init keyword cost " + (System.currentTimeMillis() - start));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // response stays null if load itself threw, so release runs only when a result was
            // actually obtained.
            if (response != null) {
                response.release();
            }
        }
    }
}
