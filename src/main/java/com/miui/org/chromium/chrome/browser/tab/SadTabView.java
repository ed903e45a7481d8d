/*
 * A scroll view that, on each measure pass, switches a reload button between full width and
 * end-aligned wrap-content, based on the screen shape, a 620dp width limit and the button's
 * current width.
 */
package com.miui.org.chromium.chrome.browser.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.miui.org.chromium.chrome.browser.widget.ButtonCompat;

public class SadTabView extends ScrollView {
    private float density;
    private int maxWidthPx;

    public SadTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        // 620dp is converted to pixels once; for example, density 3.0 gives a limit of 1860 px.
        maxWidthPx = (int) (620 * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The layout must contain this view as a ButtonCompat inside a LinearLayout, or the lookup
        // or the cast fails.
        ButtonCompat linkMissingReloadButton = findViewById(2131297099);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linkMissingReloadButton.getLayoutParams();
        // Stretch the button on narrow portrait screens or when it does not fit.
        if ((width <= height && width <= maxWidthPx) || linkMissingReloadButton.getWidth() > width) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.FILL_HORIZONTAL;
        } else {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.END;
        }
        linkMissingReloadButton.setLayoutParams(params);

        // The params are changed before super.onMeasure, so the button is measured with them in
        // this same pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
