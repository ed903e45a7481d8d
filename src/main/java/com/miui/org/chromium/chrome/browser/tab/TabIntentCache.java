/*
 * Keeps a trimmed copy of the last VIEW intent. handleIntent first drops any earlier state,
 * ignores a null context, a null intent or a non-VIEW action, and otherwise builds a new VIEW
 * intent with only the data URI and categories of the incoming one.
 */
package com.miui.org.chromium.chrome.browser.tab;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashSet;

import miui.globalbrowser.common_business.intent.IntentUtils;

public class TabIntentCache {
    private final Context context;
    private final HashSet<ComponentName> components = new HashSet<>();
    private Intent intent;

    public TabIntentCache(Context context) {
        this.context = context;
    }

    private void reset() {
        this.intent = null;
        this.components.clear();
    }

    public void clear() {
        reset();
    }

    /**
     * Each call starts from an empty cache, so a rejected intent leaves intent null.
     */
    public void handleIntent(Intent intent_) {
        clear();
        if (this.context == null || intent_ == null || !"android.intent.action.VIEW".equals(intent_.getAction())) {
            return;
        }
        String packageName = this.context.getPackageName();

       if(!TextUtils.equals(packageName, intent_.getPackage()) && !TextUtils.equals(packageName, IntentUtils.getStringExtra(intent_, "com.android.browser.application_id"))) {

        }

        this.intent = new Intent("android.intent.action.VIEW");

        this.intent.setData(intent_.getData());
        // getCategories returns null when the intent has none, hence the check.
        if (intent_.getCategories() != null) {
            for (String category : intent_.getCategories()) {
                this.intent.addCategory(category);
            }
        }
    }

}
