/*
 * Builds a website navigation suggestion: an icon and title header, one row of image tiles, then
 * text links laid out four per row. bind rebuilds the children and the two lists from a
 * SuggestItem and sets navRows. onMeasure sizes the children and sums the height, and onLayout
 * places them, recomputing the horizontal gap from the measured width. Image tiles show a
 * placeholder color until their bitmap is cached, and loadIconImage then posts the header icon and
 * the matching tiles' bitmaps through uiHandler.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.org.chromium.chrome.R;

import java.util.ArrayList;
import java.util.List;

public class SuggestionViewWebsiteNav extends SuggestionView {

    private int leftPadding = 0;
    private int iconWidth;
    private int iconHeight;
    private int navItemWidth;
    private int navItemHeight;
    private int topPadding;
    private int navSpacing;
    private int navItemGap;


    /**
     * Vertical gap between text link rows; onLayout folds it into the bounds of every row except
     * the last.
     */
    private int navRowGap;

    private List<TextView> imageNavItems;
    private List<TextView> navSiteItems;

    /**
     * Set in bind to (N + 3) / 4 for N text link URLs, so 9 URLs give 3 rows; 0 when there are
     * none.
     */
    private int navRows; // NavItem rows

    public SuggestionViewWebsiteNav(Context context) {
        super(context);

        inflate(context, 2131493025, this);

        iconView = (ImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(R.id.title);

        Resources resources = context.getResources();
        iconWidth = resources.getDimensionPixelSize(2131166089);
        iconHeight = resources.getDimensionPixelSize(2131166086);
        navItemWidth = resources.getDimensionPixelSize(2131166127);
        navItemHeight = resources.getDimensionPixelSize(2131166126);
        topPadding = resources.getDimensionPixelSize(2131166121);
        navSpacing = resources.getDimensionPixelSize(2131166116);
        // This value is replaced in onLayout by a gap derived from the measured width.
        navItemGap = resources.getDimensionPixelSize(2131166090);
        navRowGap = resources.getDimensionPixelSize(2131166113);

        imageNavItems = new ArrayList<>();
        navSiteItems = new ArrayList<>();

        // Only the child buttons take clicks; the row itself does not.
        setClickable(false);

    }

    /**
     * When the bitmap is cached, it becomes the background, the title text is cleared and the
     * bitmap is dimmed to alpha 120 in night mode. Otherwise the title stays on a solid night or
     * day color until loadIconImage swaps in the bitmap.
     */
    private TextView createImageNavItem(String title, final String url, String image) {
        final TextView button = createButton(title, url);
        final Bitmap bitmap = ImageCache.getInstance().getBitmap(image, true);
        if (bitmap != null) {
            button.setText("");
            Drawable drawable = new BitmapDrawable(bitmap);
            drawable.setAlpha(nightMode ? 120 : 255);
            button.setBackground(drawable);
        } else {
            button.setBackgroundColor(context.getResources().getColor(nightMode ?
                    2131100565 : 2131100564));
        }
        return button;
    }

    private TextView createTextNavItem(String title, final String url) {
        final TextView button = createButton(title, url);
        button.setTextAppearance(context, 2131887026);
        button.setTextColor(getSecondaryColor(nightMode));
        return button;
    }

    /**
     * Background for the whole row, picked by night mode.
     */
    @Override
    protected int getBackgroundResource() {
        return nightMode ? 2131232079 : 2131232078;
    }

    /**
     * Every child is removed and the title and icon are re-added before super.bind, so old tiles
     * and links are dropped. Each image tile carries its ImageUrl as a tag so loadIconImage can
     * match it to a loaded image. Both loops stop at the first null entry, while navRows counts
     * the full array length.
     */
    @Override
    public void bind(SuggestItem item) {
        removeAllViews();
        addView(titleView);
        addView(iconView);
        super.bind(item);

        titleView.setText(item.title);
        setTitleTextColor(getSecondaryColor(nightMode));
        titleView.setTextAppearance(context, 2131887023);

        setIcon(getIconDrawable(item.type, item.image, item.extra));
        setIconImageAlpha(nightMode ? 120 : 255);

        imageNavItems.clear();
        if (item.navImageSiteUrls != null && item.navImageSiteUrls.length > 0) {
            int N = item.navImageSiteUrls.length;
            for (int i = 0; i < N && item.navImageSiteUrls[i] != null; i++) {
                SuggestItem.ImageUrl imageUrl = item.navImageSiteUrls[i];
                TextView navItem = createImageNavItem(imageUrl.text, imageUrl.url, imageUrl.image);
                navItem.setTag(imageUrl);
                imageNavItems.add(navItem);
                addView(navItem);
            }
        }

        navSiteItems.clear();
        navRows = 0;
        if (item.navSiteUrls != null && item.navSiteUrls.length > 0) {
            int N = item.navSiteUrls.length;
            navRows = (N + 3) / 4;
            for (int i = 0; i < N && item.navSiteUrls[i] != null; i++) {
                SuggestItem.CommonUrl commonUrl = item.navSiteUrls[i];
                TextView navItem = createTextNavItem(commonUrl.text, commonUrl.url);
                navSiteItems.add(navItem);
                addView(navItem);
            }
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        int paddingLeft = getPaddingLeft();

        int left = paddingLeft + leftPadding, top = topPadding;

        // Icon and title are centered vertically in hop, the taller of the two, as in (hop - h) >>
        // 1.
        int hop = Math.max(iconView.getMeasuredHeight(), titleView.getMeasuredHeight());

        iconView.layout(left, top + (hop - iconView.getMeasuredHeight() >> 1),
                left + iconView.getMeasuredWidth(), top + (hop + iconView.getMeasuredHeight() >> 1));

        titleView.layout(iconView.getRight(), top + (hop - titleView.getMeasuredHeight() >> 1),
                iconView.getRight() + titleView.getMeasuredWidth(), top + (hop + titleView.getMeasuredHeight() >> 1));
        top += hop;

        layoutLabels(titleView.getRight(), titleView.getTop(), hop);

        // Spreads four items across the content width: content 360 and item width 72 give (360 -
        // 288) / 3 = 24 between items.
        navItemGap = (getMeasuredWidth() - getPaddingLeft() - getPaddingRight() - navItemWidth * 4) / 3;

        // Image tiles follow a second topPadding and run left to right in one row from the
        // header's x position, each navItemWidth wide.
        if (imageNavItems != null && imageNavItems.size() > 0) {
            top += topPadding;
            for (int j = 0; j < imageNavItems.size(); j++) {
                TextView item = imageNavItems.get(j);
                item.layout(left, top, left + navItemWidth, top + navItemHeight);
                left += item.getMeasuredWidth() + navItemGap;
            }
            top += navItemHeight;
        }
        if (navSiteItems != null && navSiteItems.size() > 0) {
            int itemWidth = navItemWidth;
            TextView item = null;
            top += navSpacing;
            int idx = 0;
            // Every row but the last gets bounds extended by navRowGap, so the gap belongs to the
            // item and getHeight steps past it; the last row has no gap. Returns as soon as all
            // items are placed.
            for (int j = 0; j < navRows - 1; j++) {
                left = paddingLeft;
                for (int k = 0; k < 4; k++) {
                    if (idx >= navSiteItems.size())
                        return;
                    item = navSiteItems.get(idx);
                    item.layout(left, top, left + itemWidth, top + item.getMeasuredHeight() + navRowGap);
                    left += itemWidth + navItemGap;
                    idx++;
                }
                top += item.getHeight();
            }
            left = paddingLeft;
            for (int k = 0; k < 4; k++) {
                if (idx >= navSiteItems.size())
                    return;
                item = navSiteItems.get(idx);
                item.layout(left, top, left + itemWidth, top + item.getMeasuredHeight());
                left += itemWidth + navItemGap;
                idx++;
            }
        }

    }

    /**
     * The height is topPadding, the header, then topPadding plus one tile height when tiles exist,
     * then navSpacing plus the text rows, and finally navSpacing at the bottom.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int height = topPadding;
        if (!hasMeasuredSize(iconView)) {
            iconView.measure(MeasureSpec.EXACTLY | iconWidth, MeasureSpec.EXACTLY | iconHeight);
        }

        titleView.measure(MeasureSpec.AT_MOST | width - iconWidth, 0);

        height += Math.max(iconView.getMeasuredHeight(), titleView.getMeasuredHeight());

        if (imageNavItems != null && imageNavItems.size() > 0) {
            height += topPadding;
            TextView item = null;
            for (int j = 0; j < imageNavItems.size(); j++) {
                item = imageNavItems.get(j);
                item.measure(MeasureSpec.EXACTLY | navItemWidth, MeasureSpec.EXACTLY | navItemHeight);
            }
            height += item.getMeasuredHeight();
        }

        if (navSiteItems != null && navSiteItems.size() > 0) {
            height += navSpacing;
            TextView item = null;
            int N = navSiteItems.size();
            for (int j = 0; j < N; j++) {
                item = navSiteItems.get(j);
                // Text links get exactly navItemWidth and an UNSPECIFIED height.
                item.measure(MeasureSpec.EXACTLY | navItemWidth, 0);
            }
            // Rows times the last item's height plus the gaps between rows: 3 rows of 40 with a
            // gap of 8 add 3 * 40 + 2 * 8 = 136.
            if (navRows > 0) height += navRowGap * (navRows - 1) + item.getMeasuredHeight() * navRows;
        }
        height += navSpacing;
        setMeasuredDimension(width, height);
    }

    /**
     * Returns when the view has no tag or the icon is not visible. The header bitmap is looked up
     * by the tagged item's own image, not by imageUrl, and applied through uiHandler. Tiles are
     * then checked in order: the scan stops at the first missing, invisible or untagged tile,
     * skips tiles whose image differs from imageUrl, and posts the cached bitmap to each match.
     */
    @Override
    protected void loadIconImage(final String imageUrl) {
        SuggestItem tagItem = (SuggestItem) getTag();
        if (tagItem == null) {
            return;
        }

        if (iconView == null || iconView.getVisibility() != View.VISIBLE) {
            return;
        }
        final Bitmap iconBitmap = ImageCache.getInstance().getBitmap(tagItem.image, false);
        if (iconBitmap != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    iconView.setImageBitmap(iconBitmap);
                    iconView.setImageAlpha(nightMode ? 120 : 255);
                }
            });
        }

        if (imageNavItems == null) {
            return;
        }
        int N = imageNavItems.size();
        if (N <= 0) {
            return;
        }
        for (int i = 0; i < N; i++) {
            final TextView view = imageNavItems.get(i);
            if (view == null || view.getVisibility() != View.VISIBLE) {
                break;
            }
            Object tag = view.getTag();
            if (!(tag instanceof SuggestItem.ImageUrl)) {
                break;
            }
            final SuggestItem.ImageUrl item = (SuggestItem.ImageUrl) tag;
            if (item == null || view == null || item.image == null || !item.image.equals(imageUrl)) {
                continue;
            }
            final Bitmap bitmap = ImageCache.getInstance().getBitmap(item.image, true);
            if (bitmap != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setText("");
                        Drawable drawable = new BitmapDrawable(bitmap);
                        drawable.setAlpha(nightMode ? 120 : 255);
                        view.setBackground(drawable);
                    }
                });
            }
        }
    }
}
