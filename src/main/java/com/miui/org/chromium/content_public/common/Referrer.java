/*
 * Wraps a source page URL in an immutable value; the URL is stored as given, null included.
 */
package com.miui.org.chromium.content_public.common;

/**
 * The page a navigation or a context-menu action comes from.
 */
public class Referrer {
    private final String url;

    public Referrer(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
