package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

/**
 * One row of the address bar suggestions: its title, the address it opens (empty for a search
 * phrase) and its kind ("search", "website", "history", ...).
 */
public class SuggestItem {
    public String title;
    public String url;
    public String type;

    public SuggestItem() {
    }

    public SuggestItem(String title, String url, String type) {
        this.title = title;
        this.url = url;
        this.type = type;
    }

    public String getUrl() {
        return url;
    }
}
