/*
 * Process-wide holder of an optional SuggestionData and a cached enabled flag, which starts false.
 * refresh sets the flag to true only when data exists, its enabled field is true and the
 * quick-link recommendation preference is on. isEnabled then returns the result of the last
 * refresh. getText returns an empty string when no data is held.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import java.lang.ref.WeakReference;

public class SuggestionStatus {
    private static SuggestionStatus instance;
    private SuggestionData data;
    private boolean enabled = false;

    public interface ChangeListener {
    }

    public interface ViewListener {
    }

    private SuggestionStatus() {
    }

    public static SuggestionStatus getInstance() {
        if (instance == null) {
            synchronized (SuggestionStatus.class) {
                if (instance == null) {
                    instance = new SuggestionStatus();
                }
            }
        }
        return instance;
    }

    public boolean isActive() {
        return !this.enabled ? false : false;
    }

    public SuggestionStatus init() {
        return this;
    }

    public SuggestionStatus refresh() {
        this.enabled = this.data != null && this.data.enabled && BrowserPreferences.getInstance().isRecommendationQuicklink();
        return this;
    }

    public String getText() {
        SuggestionData suggestionData = this.data;
        // If data exists but its text is null, null is returned rather than an empty string.
        return suggestionData == null ? "" : suggestionData.text;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void addChangeListener(ChangeListener changeListener) {
        new WeakReference(changeListener);
    }

    public void addViewListener(ViewListener viewListener) {
        new WeakReference(viewListener);
    }
}
