/*
 * Plain holder for a suggestion's enabled flag and display text.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

public class SuggestionData {
    public boolean enabled;
    public String text;
}
