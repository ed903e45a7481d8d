/*
 * Home page bottom toolbar, inflated from a layout, that routes clicks to two callbacks. Video,
 * game, home and download form tabItems in that order; a click on one of them sends its list index
 * to TabSwitchListener, and setSelectedTab uses the same indexes. Tab, search and favorite clicks
 * go to BottomBarDelegate instead. setNightMode stores the mode that setIncognito and the download
 * red dot read later, and setIncognito swaps the tab icon and which items are shown.
 */
package miui.globalbrowser.homepage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.ui.widget.ToolBarItem;

public class HomeBottomBar extends ConstraintLayout implements View.OnClickListener {
    private ToolBarItem searchItem;
    private ToolBarItem videoItem;
    private ToolBarItem gameItem;
    private ToolBarItem homeItem;
    private ToolBarItem downloadItem;
    private ToolBarItem tabItem;
    private ToolBarItem favItem;
    private TextView tabNumText;
    private BottomBarDelegate delegate;
    private TabSwitchListener tabSwitchListener;
    /**
     * Order defines the tab indexes: 0 video, 1 game, 2 home, 3 download.
     */
    private List<ToolBarItem> tabItems = new ArrayList<>();
    private boolean nightMode;

    public HomeBottomBar(Context context) {
        this(context, null);
    }

    public HomeBottomBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeBottomBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(context, R.layout.bottom_bar_home, this);
        initViews();
    }

    private void initViews() {
        videoItem = findViewById(R.id.video);
        gameItem = findViewById(R.id.game);
        homeItem = findViewById(R.id.home);
        downloadItem = findViewById(R.id.download);
        tabItem = findViewById(R.id.tab);
        tabNumText = findViewById(R.id.tab_num);
        searchItem = findViewById(R.id.search);
        favItem = findViewById(R.id.fav);
        videoItem.setOnClickListener(this);
        gameItem.setOnClickListener(this);
        homeItem.setOnClickListener(this);
        downloadItem.setOnClickListener(this);
        tabItem.setOnClickListener(this);
        searchItem.setOnClickListener(this);
        favItem.setOnClickListener(this);

        tabItems.add(videoItem);
        tabItems.add(gameItem);
        tabItems.add(homeItem);
        tabItems.add(downloadItem);
    }

    /**
     * Only the video and game items are logged; other clicks send no event.
     */
    private void reportClick(View v) {
        if (v == videoItem) {
            Analytics.trackHomepageOp("click_video");
        } else if (v == gameItem) {
            Analytics.trackHomepageOp("click_game");
        }
    }

    /**
     * Passes a color resource id, not a resolved color, to ToolBarItem.
     */
    private void applyItemStyle(ToolBarItem item, boolean isNightMode) {
        item.setTextColor(isNightMode ? R.color.text_color_home_bottom_bar_item_night :
                R.color.text_color_home_bottom_bar_item);
        item.setNightMode(isNightMode);
    }

    /**
     * tabItem, searchItem and favItem are styled one by one because they are not in tabItems.
     */
    public void setNightMode(boolean isNightMode) {
        this.nightMode = isNightMode;
        applyItemStyle(tabItem, isNightMode);
        for (ToolBarItem item : tabItems) {
            applyItemStyle(item, isNightMode);
        }
        applyItemStyle(searchItem, isNightMode);
        applyItemStyle(favItem, isNightMode);
        tabNumText.setTextColor(ContextCompat.getColor(getContext(), isNightMode ?
                R.color.tabs_text_color_night : R.color.tabs_text_color));
    }

    /**
     * A missing delegate or listener drops the click silently, but reportClick still runs for
     * every click.
     */
    @Override
    public void onClick(View v) {
        if (v == tabItem) {
            if (delegate != null) {
                delegate.onTabClick();
            }
        } else if (v == searchItem) {
            if (delegate != null) {
                delegate.onSearchClick();
            }
        } else if (v == favItem) {
            if (delegate != null) {
                delegate.onFavoriteClick();
            }
        } else if (tabItems.contains(v)) {
            if (tabSwitchListener != null) {
                // User clicks always pass true for anim.
                tabSwitchListener.onTabSelected(tabItems.indexOf(v), true);
            }
        }
        reportClick(v);
    }

    public void setDelegate(BottomBarDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Uses the stored night flag, so the dot style follows the last setNightMode call.
     */
    public void setDownloadTabReddotVisible(boolean visible) {
        downloadItem.setRedDotVisible(visible, nightMode);
    }

    public void setOnSwitchHomeTabListener(TabSwitchListener tabSwitchListener) {
        this.tabSwitchListener = tabSwitchListener;
    }

    /**
     * Selects only the item whose index matches: 2 selects home, and any value outside 0–3 clears
     * all four.
     */
    public void setSelectedTab(int selectedTab) {
        for (int i = 0; i < tabItems.size(); i++) {
            ToolBarItem toolBarItem = tabItems.get(i);
            toolBarItem.setSelected(selectedTab == i);
        }
    }

    /**
     * The icon pair is passed along with the night flag stored by setNightMode.
     */
    public void setIncognito(boolean incognito) {
        if (incognito) {
            tabItem.setIcons(nightMode, R.drawable.ic_bottom_bar_tab_incognito,
                    R.drawable.ic_bottom_bar_tab_incognito_night);
        } else {
            tabItem.setIcons(nightMode, R.drawable.ic_bottom_bar_tab,
                    R.drawable.ic_bottom_bar_tab_night);
        }

        if (incognito) {
            searchItem.setVisibility(View.VISIBLE);
            favItem.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the video and game items' space in the layout, while search and
            // favorite use GONE below and give up theirs.
            videoItem.setVisibility(View.INVISIBLE);
            gameItem.setVisibility(View.INVISIBLE);
        } else {
            videoItem.setVisibility(View.VISIBLE);
            gameItem.setVisibility(View.VISIBLE);
            searchItem.setVisibility(View.GONE);
            favItem.setVisibility(View.GONE);
        }
    }

    public void setTabNumber(int tabs) {
        tabNumText.setText(String.valueOf(tabs));
    }

    public interface BottomBarDelegate {
        void onTabClick();

        void onSearchClick();

        void onFavoriteClick();
    }

    @FunctionalInterface
    public interface TabSwitchListener {
        void onTabSelected(int index, boolean anim);
    }
}
