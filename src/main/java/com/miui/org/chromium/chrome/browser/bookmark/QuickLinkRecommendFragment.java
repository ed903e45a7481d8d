/*
 * Subclasses the app's web view fragment only to expose its back handling, so the host activity
 * can ask the page to go back before closing.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import miui.globalbrowser.common_business.enhancewebview.EHWebViewFragment;

/**
 * The "recommended" page of AddQuickLinkMoreActivity: the web page of sites to add, named by the
 * "web_view_url" argument, shown in the app's enhanced web view.
 */
public class QuickLinkRecommendFragment extends EHWebViewFragment {

    /** Back goes back in the page's history first; false when there is none. */
    public boolean handleBackPressed() {
        return shouldHandleBack();
    }
}
