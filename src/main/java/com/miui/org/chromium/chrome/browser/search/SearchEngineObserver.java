/*
 * Two callbacks: one for a new engine choice and one for a default-engine check that found nothing
 * new.
 */
package com.miui.org.chromium.chrome.browser.search;

/**
 * Told through ObserverManager when the chosen engine changes, and when the engine data's default
 * engine was checked and found unchanged.
 */
public interface SearchEngineObserver {
    void onSearchEngineChanged();

    void onDefaultEngineChecked();
}
