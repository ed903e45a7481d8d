/*
 * Builds and lays out a suggestion row made of an icon and title header, a vertical list of
 * underlined activity links each with a small square divider to its left, and up to two rows of
 * subsection links below. bind rebuilds the child views and the three lists from a SuggestItem and
 * sets subsectionColumns. onMeasure then sizes every child and sums the height, and onLayout
 * places the children using those measured sizes. The lists and subsectionColumns are state shared
 * by these methods, so bind has to run before the next measure and layout pass.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.graphics.Rect;
import android.text.Html;
import android.text.TextUtils;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.org.chromium.chrome.R;

import java.util.ArrayList;
import java.util.List;

public class SuggestionViewOfficalWebsite extends SuggestionView {
    /**
     * Stays 0 within this class; it is added to the left padding to give the header's x position.
     */
    private int contentLeftOffset = 0;
    private int iconWidth;
    private int iconHeight;
    private int topPadding;
    private int activityTopSpacing;
    private int subsectionSpacing;
    private int subsectionGap;
    private int activityRowGap;
    private int dividerSize;

    /**
     * Filled in bind in step with dividers, so index j of one list pairs with index j of the other
     * in onMeasure and onLayout.
     */
    private List<TextView> activityLinks;
    private List<TextView> subsectionLinks;
    private List<View> dividers;

    /**
     * Links per subsection row, (N + 1) / 2 for N subsection URLs: 5 URLs give 3 columns, laid out
     * as a row of 3 and a row of 2.
     */
    private int subsectionColumns = 0;

    public SuggestionViewOfficalWebsite(Context context) {
        super(context);
        // Inflates the layout resource into this view; it has to supply the icon and title
        // children looked up next.
        inflate(context, 2131493025, this);

        iconView = (ImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(R.id.title);

        // Pixel sizes are read once here; topPadding and activityTopSpacing come from the same
        // dimension.
        iconWidth = context.getResources().getDimensionPixelSize(2131166089);
        iconHeight = context.getResources().getDimensionPixelSize(2131166086);
        topPadding = context.getResources().getDimensionPixelSize(2131166120);
        activityTopSpacing = context.getResources().getDimensionPixelSize(2131166120);
        subsectionSpacing = context.getResources().getDimensionPixelSize(2131166115);
        subsectionGap = context.getResources().getDimensionPixelSize(2131166117);
        activityRowGap = context.getResources().getDimensionPixelSize(2131166114);
        dividerSize = context.getResources().getDimensionPixelSize(2131166100);

        activityLinks = new ArrayList<>();
        subsectionLinks = new ArrayList<>();
        dividers = new ArrayList<>();
    }


    /**
     * Builds a TouchDelegate from the view's hit rectangle in parent coordinates with top and
     * bottom doubled (top 10, bottom 30 becomes 20, 60), and installs it on the parent only when
     * the parent is a View.
     */
    private void setTouchDelegate(View view) {
        Rect rect = new Rect();
        view.getHitRect(rect);
        rect.top <<= 1;
        rect.bottom <<= 1;
        TouchDelegate touchDelegate = new TouchDelegate(rect, view);
        final boolean instance = View.class.isInstance(view.getParent());
        if (instance)
            ((View) (view.getParent())).setTouchDelegate(touchDelegate);
    }

    private TextView createActivityLink(String text, final String url) {
        final TextView button = createButton(text, url);
        // Html.fromHtml turns the u tags into an underline span; the text is concatenated as is,
        // so any markup inside it is parsed as well.
        button.setText(Html.fromHtml("<u>" + text + "</u>"));
        button.setTextColor(nightMode ? getResources().getColor(2131100567) :
                getResources().getColor(2131100566));
        // Applied after the color, so a text color defined in this style would replace the one set
        // above.
        button.setTextAppearance(context, 2131887013);
        return button;
    }

    /**
     * Plain View colored like the activity link text; onMeasure sizes it to a dividerSize square.
     */
    private View createDivider() {
        View divider = new View(context);
        divider.setBackgroundColor(nightMode ? getResources().getColor(2131100567) :
                getResources().getColor(2131100566));
        return divider;
    }

    /**
     * Subsection links use the secondary text color and a night or day background drawable instead
     * of an underline.
     */
    private TextView createSubsectionLink(String text, final String url) {
        final TextView button = createButton(text, url);
        button.setTextAppearance(context, 2131887014);
        button.setTextColor(getSecondaryColor(nightMode));
        button.setBackgroundResource(nightMode ? 2131232073 : 2131232072);
        return button;
    }

    /**
     * Removes every child and re-adds only the title and icon, so views from the previous item are
     * dropped before super.bind runs and new links are appended. Both link loops stop at the first
     * null entry, so [a, null, c] yields one link, while subsectionColumns is computed from the
     * full array length. The row click listener is installed only when the item has a non-empty
     * URL.
     */
    @Override
    public void bind(SuggestItem item) {
        removeAllViews();
        addView(titleView);
        addView(iconView);
        super.bind(item);

        setTitle(item);
        setTitleTextColor(getSecondaryColor(nightMode));
        titleView.setTextAppearance(context, 2131887023);
        setIcon(getIconDrawable(item.type, item.image, item.extra));
        setIconImageAlpha(nightMode ? 120 : 255);

        // Cleared together so the index pairing between the two lists holds.
        dividers.clear();
        activityLinks.clear();
        if (item.activityUrls != null && item.activityUrls.length > 0) {
            int N = item.activityUrls.length;
            for (int i = 0; i < N && item.activityUrls[i] != null; i++) {
                SuggestItem.CommonUrl commonUrl = item.activityUrls[i];
                TextView link = createActivityLink(commonUrl.text, commonUrl.url);
                View divider = createDivider();
                dividers.add(divider);
                activityLinks.add(link);
                addView(divider);
                addView(link);
            }
        }

        subsectionLinks.clear();
        if (item.subsectionUrls != null && item.subsectionUrls.length > 0) {
            int N = item.subsectionUrls.length;
            subsectionColumns = (N + 1) / 2;
            for (int i = 0; i < N && item.subsectionUrls[i] != null; i++) {
                SuggestItem.CommonUrl commonUrl = item.subsectionUrls[i];
                TextView link = createSubsectionLink(commonUrl.text, commonUrl.url);
                subsectionLinks.add(link);
                addView(link);
            }
        }

        final String link = item.getUrl();
        if (!TextUtils.isEmpty(link)) {
            // A click forwards the URL to actionListener and records the visit in history unless
            // the view is incognito.
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onQuerySelected(link, null, null);
                    if (!incognito) {
                        HistoryStore.recordVisit(context, item.title, link);
                    }
                }
            });
        }
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        int paddingLeft = getPaddingLeft();

        int left = paddingLeft + contentLeftOffset, top = topPadding;

        // hop is the header row height, the taller of icon and title, and both are centered in it.
        // Shift binds looser than minus, so this is (hop - h) >> 1: hop 48 and icon 24 give a top
        // offset of 12 and a bottom at top + 36.
        int hop = Math.max(iconView.getMeasuredHeight(), titleView.getMeasuredHeight());

        iconView.layout(left, top + (hop - iconView.getMeasuredHeight() >> 1),
                left + iconView.getMeasuredWidth(), top + (hop + iconView.getMeasuredHeight() >> 1));

        titleView.layout(iconView.getRight(), top + (hop - titleView.getMeasuredHeight() >> 1),
                iconView.getRight() + titleView.getMeasuredWidth(), top + (hop + titleView.getMeasuredHeight() >> 1));

        layoutLabels(titleView.getRight(), top, hop);

        top += hop;
        if (activityLinks != null && activityLinks.size() > 0) {
            // Subtracting one row gap here makes the first loop pass leave exactly
            // activityTopSpacing above the first link and activityRowGap between later links.
            top += activityTopSpacing - activityRowGap;
            int dividerLeft = 0, dividerTop = 0;
            for (int j = 0; j < activityLinks.size(); j++) {
                top += activityRowGap;
                TextView link = activityLinks.get(j);
                View divider = dividers.get(j);
                // Each link starts where the title's text starts, the title's left plus its left
                // padding.
                link.layout(titleView.getLeft() + titleView.getPaddingLeft(), top,
                        titleView.getLeft() + titleView.getPaddingLeft() + link.getMeasuredWidth(),
                        top + link.getMeasuredHeight());
                // The divider position comes from the first link: centered horizontally between
                // the left padding and the link, and centered vertically on the link height. A
                // computed 0 counts as unset and is recomputed for the next link.
                if (dividerLeft == 0)
                    dividerLeft = getPaddingLeft() + (link.getLeft() - getPaddingLeft() - divider.getMeasuredWidth() >> 1);
                if (dividerTop == 0)
                    dividerTop = link.getMeasuredHeight() - divider.getMeasuredHeight() >> 1;
                divider.layout(dividerLeft, link.getTop() + dividerTop, dividerLeft + dividerSize, link.getTop() + dividerTop + dividerSize);
                top += link.getMeasuredHeight();
            }
        }
        // Lays subsection links in at most two rows of subsectionColumns each, separated by
        // subsectionGap, and returns as soon as every link is placed.
        if (subsectionLinks != null && subsectionLinks.size() > 0) {
            top += subsectionSpacing;
            paddingLeft = getPaddingLeft();
            TextView link = null;
            int idx = 0;
            for (int j = 0; j < 2; j++) {
                for (int i = 0; i < subsectionColumns; i++) {
                    if (idx >= subsectionLinks.size())
                        return;
                    link = subsectionLinks.get(idx);
                    link.layout(paddingLeft, top, paddingLeft + link.getMeasuredWidth(), top + link.getMeasuredHeight());
                    paddingLeft += link.getMeasuredWidth() + subsectionGap;
                    idx++;
                }
                // The last placed link sets the row step; it was just laid out, so getHeight
                // equals its measured height.
                top += link.getHeight() + subsectionGap;
                paddingLeft = getPaddingLeft();
            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int height = topPadding;
        // The icon is measured to the fixed icon size only once; later passes keep that result.
        if (!hasMeasuredSize(iconView)) {
            iconView.measure(MeasureSpec.EXACTLY | iconWidth, MeasureSpec.EXACTLY | iconHeight);
        }
        // Minus binds tighter than |, so this is AT_MOST with a size of width minus iconWidth; a
        // spec of 0 is UNSPECIFIED.
        titleView.measure(MeasureSpec.AT_MOST | width - iconWidth, 0);

        height += Math.max(iconView.getMeasuredHeight(), titleView.getMeasuredHeight());

        if (activityLinks != null) {
            height += activityTopSpacing - activityRowGap;

            for (int i = 0; i < activityLinks.size(); i++) {
                TextView link = activityLinks.get(i);
                View divider = dividers.get(i);
                height += activityRowGap;
                // Links get an UNSPECIFIED spec and size to their text; dividers are forced to a
                // dividerSize square.
                link.measure(0, 0);
                divider.measure(MeasureSpec.EXACTLY | dividerSize, MeasureSpec.EXACTLY | dividerSize);
                height += link.getMeasuredHeight();
            }
        }
        int cWidth = width - getPaddingLeft() - getPaddingRight();
        if (subsectionLinks != null && subsectionLinks.size() > 0) {
            // The column width is chosen so that the columns plus the gaps between them fill the
            // content width: content 300, gap 12 and 3 columns give 312 / 3 - 12 = 92, and 3 * 92
            // + 2 * 12 = 300.
            int w = (cWidth + subsectionGap) / subsectionColumns - subsectionGap;
            TextView link = null;
            height += subsectionSpacing;
            for (int j = 0; j < subsectionLinks.size(); j ++) {
                link = subsectionLinks.get(j);
                link.measure(MeasureSpec.EXACTLY | w, 0);
            }
            // Always reserves two rows of the last link's height with one gap between them, plus
            // subsectionSpacing above and again below.
            height += 1 * subsectionGap + link.getMeasuredHeight() * 2 + subsectionSpacing;
        }
        setMeasuredDimension(width, height);
    }
}
