/*
 * A plain data holder for one suggestion row, filled either by the three-argument constructor or
 * field by field. All fields are public and mutable. Simple rows use only title, url and type;
 * rich rows also fill the nested Label, Url, CommonUrl and ImageUrl values.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

/**
 * One row of the address bar suggestions: its title, the address it opens (empty for a search
 * phrase) and its kind ("search", "website", "history", "app", "nav", "official", ...). Rich rows
 * carry a subtitle, an icon image, labels, buttons and links.
 */
public class SuggestItem {
    public String title;
    public String url;
    public String type;
    /** Second kind for rich rows: "nav", "official", "spec". */
    public String docType;
    public String subtitle;
    /** Address of the row's icon, loaded through ImageCache. */
    public String image;
    /** Opaque value handed back with the row's address when it is opened. */
    public String extra;
    /** The row's position in the list, set when it is shown. */
    public int index;
    public float score;
    public String appPackageName;
    public Label[] labels;
    /** The action button: its text and the intent uri it starts. */
    public Url actionUrl;
    public Url detailUrl;
    public Url auxiliaryUrl;
    public CommonUrl[] activityUrls;
    public CommonUrl[] subsectionUrls;
    public CommonUrl[] navSiteUrls;
    public ImageUrl[] navImageSiteUrls;

    /**
     * Leaves every reference field null and index and score at 0, for callers that set fields one
     * by one.
     */
    public SuggestItem() {
    }

    public SuggestItem(String title, String url, String type) {
        this.title = title;
        this.url = url;
        this.type = type;
    }

    /**
     * Returns the field unchanged, so a phrase row gives an empty string, or null when url was
     * never set.
     */
    public String getUrl() {
        return url;
    }

    /** A small tag shown after the title; icon names its background drawable. */
    public static class Label {
        public String text;
        public String icon;
    }

    /** An intent uri with its button text; packageName is the app that handles it. */
    public static class Url {
        public String text;
        public String url;
        public String packageName;
    }

    /** A link with its text. */
    public static class CommonUrl {
        public String text;
        public String url;
    }

    /** A link shown as an image. */
    public static class ImageUrl extends CommonUrl {
        /**
         * Adds an image address to a CommonUrl's text and link.
         */
        public String image;
    }
}
