/*
 * Keeps a four-icon tab strip in step with a ViewPager in both directions. Tapping an icon selects
 * it and moves the pager; a page change in the pager selects the matching icon without moving the
 * pager back. selectedIndex holds the current tab, and the listener is told about every change,
 * whether it came from a tap, a swipe or the initial setup. setupWithViewPager has to be called
 * after the pager has an adapter with exactly four pages.
 */
package miui.globalbrowser.download;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

public class DownloadTabLayout extends LinearLayout {
    interface OnTabSelectListener {
        void onTabSelected(int position);
    }

    /**
     * Indexed 0 to 3 in the same order as the pager's pages.
     */
    private ImageView[] tabIcons;

    private ViewPager viewPager;

    /**
     * Starts at -1 so that the first selectTab call goes through even for position 0.
     */
    private int selectedIndex = -1;

    private OnTabSelectListener tabListener;
    public DownloadTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTabs();
    }

    private void initTabs() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.download_tab_layout,this,true);
        tabIcons = new ImageView[4];

        tabIcons[0] = view.findViewById(R.id.download_tab_icon_0);
        tabIcons[0].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0,false);
            }
        });

        tabIcons[1] = view.findViewById(R.id.download_tab_icon_1);
        tabIcons[1].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1,false);
            }
        });

        tabIcons[2] = view.findViewById(R.id.download_tab_icon_2);
        tabIcons[2].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(2,false);
            }
        });

        tabIcons[3] = view.findViewById(R.id.download_tab_icon_3);
        tabIcons[3].setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(3,false);
            }
        });
    }

    /**
     * Positions outside 0 to 3, and repeats of the current tab, are ignored. When you tap icon 1,
     * the pager moves to page 1 and fires onPageSelected(1), which is then skipped because
     * selectedIndex is already 1. When you swipe to page 2, this runs with fromPager true, so the
     * icons and the listener update but setCurrentItem is not called again.
     */
    private void selectTab(int position, boolean fromPager) {
        if (position<0 || position>3) {
            return;
        }
        if (selectedIndex == position) {
            return;
        }
        selectedIndex = position;

        for (int i=0;i<tabIcons.length;i++) {
            boolean selected = i == position;
            tabIcons[i].setSelected(selected);
        }
        if (viewPager!=null && !fromPager) {
            viewPager.setCurrentItem(position);
        }

        if (tabListener != null){
            tabListener.onTabSelected(position);
        }
    }

    /**
     * Does nothing unless the adapter has exactly four pages. In that case no icon is selected,
     * and taps change only the icons because viewPager stays null.
     */
    public void setupWithViewPager(ViewPager vp,int defaultIndex) {
        if (vp == null || vp.getAdapter() == null || vp.getAdapter().getCount() != 4) {
            //数量不对，直接返回
            return;
        }
        this.viewPager = vp;
        vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // 选择另一个tab，这个通常是viewpager切换出发而出发的
                if (position != selectedIndex) {
                    selectTab(position,true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The initial selection also notifies the listener, if one is already set.
        selectTab(defaultIndex,false);
    }

    /**
     * Relies on initTabs, which runs in the constructor, having filled all four slots.
     */
    public void setTabIcons(int res0,int res1,int res2,int res3) {
        tabIcons[0].setImageResource(res0);
        tabIcons[1].setImageResource(res1);
        tabIcons[2].setImageResource(res2);
        tabIcons[3].setImageResource(res3);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.tabListener = listener;
    }
}
