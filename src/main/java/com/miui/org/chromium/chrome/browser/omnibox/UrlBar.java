/*
 * An edit text with two additions: it forwards horizontal scroll offsets to one listener, and it
 * swaps its text colour between two colour resources as the secure flag flips. Both the listener
 * and the flag are pushed in from outside, and the field keeps no other state.
 */
package com.miui.org.chromium.chrome.browser.omnibox;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.miui.org.chromium.chrome.R;

/**
 * The address text field. It tells a scroll listener about horizontal scrolls, and shows the
 * address in the secure colour while the page is served over a secure connection.
 */
public class UrlBar extends AppCompatEditText {

    /**
     * Told each time the text scrolls sideways.
     */
    public interface ScrollListener {
        void onScrollChanged(int scrollX);
    }

    private ScrollListener scrollListener;
    private boolean secure;

    public UrlBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    public void setSecure(boolean secure) {
        // Skips the resource lookup when the flag is unchanged. The flag starts false, so a first
        // setSecure(false) keeps the colour the layout gave.
        if (this.secure == secure) {
            return;
        }
        this.secure = secure;
        setTextColor(getResources().getColor(secure ? R.color.url_bar_text_secure : R.color.url_bar_text));
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        // Only sideways moves are passed on, so a scroll that is only vertical is ignored. Having
        // no listener is allowed.
        if (scrollListener != null && horiz != oldHoriz) {
            scrollListener.onScrollChanged(horiz);
        }
    }
}
