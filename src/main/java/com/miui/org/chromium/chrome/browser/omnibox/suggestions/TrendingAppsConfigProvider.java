/*
 * Data-set observable for the trending-apps config; registered DataSetObservers can be told when
 * it changes.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.database.DataSetObservable;

/**
 * trending app config provider.
 *
 */
public class TrendingAppsConfigProvider extends DataSetObservable {

    /**
     * Plain holder of config fields. Because it is a non-static inner class, each instance needs
     * an enclosing provider.
     */
    public class TrendingAppsConfig {
        public String tagId;
        public String title;
        public int reload;
        public int adSize;
        public boolean force;

        @Override
        public String toString() {
            return "[tagId: " + tagId + ", title: " + title
                    + ", reload: " + reload + ", adSize: " + adSize + ", force: " + force + "]";
        }
    }

}
