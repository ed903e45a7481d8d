/*
 * A BookmarkItem row with an optional star, used by BrowserHistoryFragment for history entries;
 * the star shows only when the item was built with showStar and the page is bookmarked.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.miui.org.chromium.chrome.R;

/**
 * A history row: the page's title, address and icon (the default icon when the page has none),
 * with a star when the page is bookmarked.
 */
class HistoryItem extends BookmarkItem {
    private final boolean showStar;
    private final View star;
    private Drawable defaultFavicon;
    private long id;
    private long date;

    HistoryItem(Context context, boolean showStar) {
        super(context);
        this.showStar = showStar;
        star = findViewById(R.id.star);
    }

    void setDefaultFavicon(Drawable drawable) {
        defaultFavicon = drawable;
    }

    void setFavicon(Bitmap bitmap) {
        if (bitmap == null && defaultFavicon != null) {
            // setIcon(null) runs first, so the default drawable put on iconView afterwards is what
            // the row shows; without a default drawable, a missing icon goes to setIcon as null.
            setIcon(null);
            iconView.setImageDrawable(defaultFavicon);
        } else {
            setIcon(bitmap);
        }
    }

    Bitmap getFavicon() {
        return getIcon();
    }

    void setBookmarked(boolean bookmarked) {
        star.setVisibility(showStar && bookmarked ? View.VISIBLE : View.GONE);
        // The selected state follows the flag even when the star stays hidden.
        star.setSelected(bookmarked);
    }

    void setDate(long date) {
        this.date = date;
    }

    void setId(long id) {
        this.id = id;
    }

    void setIsBookmark(boolean bookmarked) {
        setBookmarked(bookmarked);
    }
}
