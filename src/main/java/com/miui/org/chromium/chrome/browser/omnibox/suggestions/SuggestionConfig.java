/*
 * Declares a two-value enum, SuggestFromType, nested in an otherwise empty class.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

public class SuggestionConfig {

    public enum SuggestFromType {
        SEARCH_BOX,
        ADDRESS_BAR
    }

}
