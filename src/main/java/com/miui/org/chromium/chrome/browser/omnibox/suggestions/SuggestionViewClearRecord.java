/*
 * A suggestion row holding one centred text view with the clear search history label. A tap
 * anywhere on the row calls onClearClicked on the action listener inherited from
 * BaseSuggestionView. The text view is created in setUp, so setNightMode relies on setUp having
 * run first.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.miui.org.chromium.chrome.R;

/**
 * The row that clears the search history.
 */
public class SuggestionViewClearRecord extends BaseSuggestionView {
    private TextView textView;

    public SuggestionViewClearRecord(Context context) {
        super(context);
    }

    @Override
    protected void setUp() {
        textView = new TextView(context);
        textView.setText(R.string.clear_search_history);
        textView.setGravity(Gravity.CENTER);
        // 12 dp converted to pixels; e.g. density 2.0 gives 24 px on each side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The listener is set on the whole row, so taps on the padding count too.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onClearClicked();
                }
            }
        });
    }

    @Override
    public void setNightMode(boolean nightMode) {
        super.setNightMode(nightMode);
        // Night mode dims only the label, to half opacity.
        textView.setAlpha(nightMode ? 0.5f : 1.0f);
    }
}
