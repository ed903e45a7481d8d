/*
 * Process-wide singleton that holds the trending-apps ad config and whether ads should be shown.
 * mNeedShowAd changes only in checkNeedShowAd, so call it before isNeedShowAd. The check methods
 * return this so calls can be chained.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import java.lang.ref.WeakReference;

public class TrendingAppsAdsProvider {

    private static TrendingAppsAdsProvider mInstance;
    private boolean mNeedShowAd = false;
    private TrendingAppsConfigProvider.TrendingAppsConfig mConfig;

    /**
     * Listeners are held through weak references, so registering one does not keep it alive.
     */
    private WeakReference<OnDataChangeListener> mListenerRef;
    private WeakReference<OnAdsShowChangeListener> mOnAdsShowChangeListenerRef;

    private TrendingAppsAdsProvider() {
    }

    /**
     * Creates the instance lazily, rechecking under the class lock so concurrent first calls
     * create only one.
     */
    public static TrendingAppsAdsProvider getInstance() {
        if (mInstance == null) {
            synchronized (TrendingAppsAdsProvider.class) {
                if (mInstance == null) {
                    mInstance = new TrendingAppsAdsProvider();
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns an empty string while no config is set.
     */
    public String getTitle() {
        if (mConfig == null) {
            return "";
        }
        return mConfig.title;
    }

    public TrendingAppsAdsProvider checkNeedShowAd() {
        // Ads are shown only when a config exists, its force flag is set, and the
        // recommendation-quicklink preference is on.
        mNeedShowAd = (mConfig != null && mConfig.force && BrowserPreferences.getInstance().isRecommendationQuicklink());
        return this;
    }

    public TrendingAppsAdsProvider filterInvalid() {
        return this;
    }

    public boolean isNeedShowAd() {
        return mNeedShowAd;
    }

    /**
     * Returns false in every case.
     */
    public boolean checkAds() {
        if (!mNeedShowAd) return false;
        return false;
    }

    public void setDataChangeListener(OnDataChangeListener listener) {
        mListenerRef = new WeakReference<>(listener);
    }

    public void setOnAdsShowChangeListener(OnAdsShowChangeListener listener) {
        mOnAdsShowChangeListenerRef = new WeakReference<>(listener);
    }

    public  interface OnAdsShowChangeListener {
    }

    public interface OnDataChangeListener {
    }
}
