/*
 * Fills the generic tab strip with RedDotTab views whose extra details come from an optional
 * TabDataSource. createTab builds each tab from the adapter title and the red-dot flag.
 * updateTabView runs after the base styling and refreshes the red dot and night mode; when color
 * states are on, it also replaces the selected tab's color with one parsed from the data source's
 * strings.
 */
package miui.globalbrowser.news.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * 滑动标签栏
 */
public class CloudControlNewsChannelLayout extends BaseNewsChannelLayout<CloudControlNewsChannelLayout.TabDataSource> {

    public CloudControlNewsChannelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Only the title and the red-dot flag are applied to the new tab.
     */
    private RedDotTab buildRedDotTab(int type, String title, String titleNight, boolean hasReddot) {
        RedDotTab childTabView = new RedDotTab(getContext());
        childTabView.setText(title);
        childTabView.setShouldShowRedDot(hasReddot);
        return childTabView;
    }

    @Override
    protected TabView createTab(androidx.viewpager.widget.PagerAdapter adapter, TabDataSource data, int position) {

        // The adapter must return a non-null title for every position.
        Object title = adapter.getPageTitle(position);
        String titleString = title.toString();
        int type = 1;
        String titleNight = "";
        boolean hasReddot = false;
        // Without a data source the tab gets type 1, an empty night title and no red dot.
        if (data != null) {
            type = data.getType(position);
            titleNight = data.getTitleNight(position);
            hasReddot = data.hasRedDot(position);
        }

        return buildRedDotTab(type, titleString, titleNight, hasReddot);
    }

    @Override
    protected void onItemSelected(TabDataSource data, int position) {
        if (data != null) {
            data.onSelected(position);
        }
    }

    /**
     * Here position is the tab's index and index is the pager's current item.
     */
    @Override
    protected void updateTabView(View root, TabDataSource data, int position, int index) {


        String selectedColor = null;
        String selectedNightColor = null;
        if (data != null) {
            selectedColor = data.getSelectedColor(position);
            selectedNightColor = data.getSelectedNightColor(position);
        }

        // The cast relies on every tab being a RedDotTab, which createTab provides.
        RedDotTab childTabView = (RedDotTab) root;

        childTabView.setShouldShowRedDot(data != null ? data.hasRedDot(position) : false);

        childTabView.onNightModeChanged(nightMode);

        // The data source's color applies only to the selected tab, and only when color states are
        // on. An empty string or one Color.parseColor rejects leaves the color the base class set.
        if (textColorState != 0) {

            if (position == index) {
                if (nightMode && !TextUtils.isEmpty(selectedNightColor)) {
                    try {
                        childTabView.getTextView().setTextColor(Color.parseColor(selectedNightColor));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                } else if (!nightMode && !TextUtils.isEmpty(selectedColor)) {
                    try {
                        childTabView.getTextView().setTextColor(Color.parseColor(selectedColor));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Shows or hides the direct parent container rather than this strip; the parent must be a
     * ViewGroup.
     */
    public void setParentVisibility(int visibility) {
        ViewParent parent = getParent();
        if (parent != null) {
            ((ViewGroup) parent).setVisibility(visibility);
        }
    }

    /**
     * Supplies per-position tab details; color strings are passed to Color.parseColor.
     */
    public interface TabDataSource {

        String getSelectedColor(int currentPosition);

        String getSelectedNightColor(int currentPosition);

        void onSelected(int next);

        String getTitleNight(int i);

        boolean hasRedDot(int index);

        int getType(int index);
    }

}
