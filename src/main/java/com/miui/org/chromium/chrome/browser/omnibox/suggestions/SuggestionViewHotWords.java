/*
 * A suggestion row whose only child of its own is an 8 dp spacer at the bottom. setKeyWords shows
 * or hides the whole row from the hot words' visibility flag, and setBottomMarginState lets the
 * list hide the spacer.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.view.View;

/**
 * The hot words row. It shows only while its hot words say they are visible; the bottom margin
 * hides when it is the only row.
 */
public class SuggestionViewHotWords extends BaseSuggestionView {
    private View bottomMargin;

    public SuggestionViewHotWords(Context context) {
        super(context);
    }

    @Override
    protected void setUp() {
        bottomMargin = new View(context);
        addView(bottomMargin, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (8 * context.getResources().getDisplayMetrics().density)));
    }

    public void setKeyWords(SuggestionAdapter.HotWords hotWords) {
        // A null hot words object hides the row, and GONE means it takes no space.
        setVisibility(hotWords != null && hotWords.isHotWordsVisible() ? View.VISIBLE : View.GONE);
    }

    /**
     * Takes a View visibility constant such as View.GONE.
     */
    public void setBottomMarginState(int visibility) {
        bottomMargin.setVisibility(visibility);
    }
}
