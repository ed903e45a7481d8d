/*
 * A horizontally scrollable row that shows a bookmark's icon, title and URL. The title and URL
 * setters keep the full strings but display at most 80 characters; the URL is first converted with
 * UrlUtils.getDisplayUrl. An interactive flag, false by default, switches between normal
 * HorizontalScrollView behaviour and a fixed mode. In fixed mode the row is not focusable and
 * returns false for its own touch events. Its children are also measured against the parent's
 * width spec instead of the unbounded width a scroll view normally passes, so the content does not
 * scroll sideways.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.org.chromium.chrome.R;

import miui.globalbrowser.common_business.intent.UrlUtils;

class BookmarkItem extends HorizontalScrollView {
    /**
     * Read by the measure and touch overrides; change it only through setInteractive so focus and
     * layout follow.
     */
    protected boolean interactive = false;
    protected String title;
    protected String url;
    protected TextView titleView;
    protected TextView urlView;
    protected ImageView iconView;
    /**
     * Null after setIcon(null), even though the view then shows a default image.
     */
    private Bitmap icon;

    BookmarkItem(Context context) {
        super(context);
        setClickable(false);
        // Applies the default non-interactive state before the layout is inflated into this view.
        setInteractive(interactive);
        LayoutInflater.from(context).inflate(2131493020, this);
        titleView = (TextView) findViewById(R.id.title);
        urlView = (TextView) findViewById(2131297338);
        iconView = (ImageView) findViewById(2131296664);
        findViewById(2131297185).setVisibility(View.GONE);
    }

    Bitmap getIcon() {
        return icon;
    }

    String getTitle() {
        return title;
    }

    String getUrl() {
        return url;
    }

    /**
     * Focusable and focusable-in-touch-mode both follow the flag, and the inverse of the flag is
     * passed to requestDisallowInterceptTouchEvent. requestLayout makes the measure overrides run
     * again under the new mode.
     */
    void setInteractive(boolean bool) {
        boolean bool2 = false;
        interactive = bool;
        setFocusable(bool);
        if (interactive) {
            bool2 = true;
        }
        setFocusableInTouchMode(bool2);
        if (interactive) {
            bool2 = false;
        } else {
            bool2 = true;
        }
        requestDisallowInterceptTouchEvent(bool2);
        requestLayout();
    }

    void setIcon(Bitmap bitmap) {
        // A null bitmap clears the stored icon and shows a fixed drawable instead of leaving the
        // old image.
        if (bitmap != null) {
            icon = bitmap;
            iconView.setImageBitmap(bitmap);
            return;
        } else {
            icon = null;
            iconView.setImageResource(2131230944);
            return;
        }
    }

    /**
     * icon背景
     */
    void setIconBackground(Drawable drawable) {
        iconView.setBackgroundDrawable(drawable);
    }

    void setTitle(String str) {
        // Null is ignored, so the previous title is kept both in the field and on screen.
        if (str == null) {
            return;
        }
        title = str;
        // For example, a 100-character title is stored whole for getTitle but only its first 80
        // characters are displayed.
        if (str.length() > 80) {
            str = str.substring(0, 80);
        }
        titleView.setText(str);
    }

    public void setTitleColor(int i) {
        titleView.setTextColor(i);
    }

    void setUrl(String str) {
        if (str == null) {
            return;
        }
        url = str;
        // The display form is derived from the full URL and only then cut to 80 characters, so
        // getUrl still returns the unconverted string.
        str = UrlUtils.getDisplayUrl(url);
        if (str.length() > 80) {
            str = str.substring(0, 80);
        }
        urlView.setText(str);
    }

    public void setUrlColor(int i) {
        urlView.setTextColor(i);
    }

    @Override
    protected void measureChild(View view, int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams layoutParams;
        if (this.interactive) {
            super.measureChild(view, widthMeasureSpec, heightMeasureSpec);
        } else {
            // Non-interactive rows measure like an ordinary ViewGroup: with an EXACTLY 400 width
            // spec, 16 padding on each side and a MATCH_PARENT child, the child is measured
            // EXACTLY 368 wide.
            layoutParams = view.getLayoutParams();
            view.measure(HorizontalScrollView.getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight(), layoutParams.width), HorizontalScrollView.getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), layoutParams.height));
        }
    }

    @Override
    protected void measureChildWithMargins(View view, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        if (this.interactive) {
            super.measureChildWithMargins(view, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
        } else {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            // Margins and the space already used are subtracted as well, so a child with 8 margins
            // on each side gets EXACTLY 352 under the same 400-wide spec.
            view.measure(HorizontalScrollView.getChildMeasureSpec(parentWidthMeasureSpec, getPaddingLeft() + getPaddingRight() + layoutParams.leftMargin + layoutParams.rightMargin + widthUsed, layoutParams.width), HorizontalScrollView.getChildMeasureSpec(parentHeightMeasureSpec, getPaddingTop() + getPaddingBottom() + layoutParams.topMargin + layoutParams.bottomMargin + heightUsed, layoutParams.height));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // When not interactive, returning false leaves the event unhandled here so it passes back
        // up to the parent.
        if (this.interactive) {
            return super.onTouchEvent(motionEvent);
        }
        return false;
    }
}
