/*
 * Holds one site suggestion as a title and url pair, with a streaming reader that builds it from a
 * JSON object. The Deserializer walks the object's members, keeps title and url and skips the
 * rest, so extra fields in the server answer don't break parsing.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import com.google.gson.stream.JsonReader;

import java.io.IOException;

import miui.globalbrowser.common.util.JsonUtils;

/**
 * A site that the suggestion server offers for a typed prefix: {"title": ..., "url": ...}.
 */
public class SiteSuggestion {
    private final String title;
    private final String url;

    public SiteSuggestion(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    /** Reads one element of the server's "sites" array; unknown members are skipped. */
    public static class Deserializer extends JsonUtils.ElementReader<SiteSuggestion> {
        @Override
        public SiteSuggestion read(JsonReader reader) throws IOException {
            // A member absent from the object leaves its value null in the result.
            String title = null;
            String url = null;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("title".equals(name)) {
                    title = reader.nextString();
                } else if ("url".equals(name)) {
                    url = reader.nextString();
                } else {
                    // skipValue steps over a nested object or array as a whole, leaving the reader
                    // at the next name.
                    reader.skipValue();
                }
            }
            // Consuming the closing brace lets the enclosing array reader continue at the next
            // element.
            reader.endObject();
            return new SiteSuggestion(title, url);
        }
    }
}
