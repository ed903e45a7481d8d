package miui.globalbrowser.download2.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.download2.DownloadItem;
import miui.globalbrowser.ui.widget.CustomViewPager;
import miui.globalbrowser.ui.widget.FragmentPageAdapter;

/**
 * A ViewPager that also serves as the page host. Selection calls go to the page at the current
 * pager position, while exiting edit mode and setting the listener go to every page. Fixed indexes
 * tie the full list to 0, video to 1, music to 2 and image to 3, so the list set through
 * setListData must follow that order, and getOtherPage returns null. Page changes always jump
 * without animation. The nested adapter serves a fixed list of fragments to the pager.
 */
public class DownloadViewPager extends CustomViewPager implements DownloadPagerHost {
    /**
     * The order of this list must match the adapter's fragment order, because getCurrentPage
     * indexes it by the pager position.
     */
    public List<DownloadPage> pages = new ArrayList<>();



    public DownloadViewPager(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    @Override
    public List<DownloadItem> getSelectedDataList() {
        // The result depends on which page is shown. For example, with the pager at position 1,
        // the selection comes from the video page.
        return getCurrentPage().getSelectedDataList();
    }



    @Override
    public void enterEditMode() {
        getCurrentPage().enterEditMode();
    }

    @Override
    public void setOnActionListener(DownloadSelectable.ItemActionListener listener) {
        // One wrapper is shared by all pages. When the given listener is null, both callbacks
        // return false.
        ItemActionListener wrapper = new ItemActionListener() {
            @Override
            public boolean onItemLongClick(int position, DownloadItem item, View view) {
                if(listener != null) {
                    return listener.onItemLongClick(position, item, view);
                }
                return false;
            }

            @Override
            public boolean onItemClick(int position, DownloadItem item, View view) {
                if(listener != null) {
                    return listener.onItemClick(position, item, view);
                }
                return false;
            }
        };
        // Only the pages present now receive the wrapper. A list set later through setListData
        // does not get it.
        for(DownloadPage page:pages) {
            page.setOnActionListener(wrapper);
        }
    }

    @Override
    public DownloadPage getVideoPage() {
        // This fixed index assumes the pages list holds at least two entries in the documented
        // order. A shorter list throws IndexOutOfBoundsException.
        return pages.get(1);
    }

    @Override
    public DownloadPage getMusicPage() {
        return pages.get(2);
    }

    @Override
    public DownloadPage getImagePage() {
        return pages.get(3);
    }

    @Override
    public DownloadPage getOtherPage() {
        return null;
    }

    @Override
    public DownloadPage getDownloadPage() {
        return pages.get(0);
    }

    @Override
    public List<DownloadPage> getAllPage() {
        return pages;
    }

    public void setListData(List<DownloadPage> pages) {
        this.pages = pages;
    }

    @Override
    public void setCurrentItem(int position, boolean smoothScroll) {
        // The smoothScroll argument is ignored, so each change of page is an instant jump.
        super.setCurrentItem(position, false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // isSwipeEnabled always returns true, so both touch handlers currently pass straight
        // through to the superclass.
        if (!isSwipeEnabled()) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isSwipeEnabled()) {
            return false;
        }
        return super.onTouchEvent(ev);
    }

    // swiping between pages is always allowed
    private boolean isSwipeEnabled() {
        return true;
    }

    @Override
    public void exitEditMode() {
        // Every page leaves edit mode, not just the current one, so no hidden page stays in
        // selection mode.
        for(DownloadPage page:pages) {
            page.exitEditMode();
        }
    }

    @Override
    public void setCurrentItem(int position) {
        // Routing through the two-argument override makes this variant jump without animation too.
        setCurrentItem(position, false);
    }

    public static class DownloadPagerAdapter extends FragmentPageAdapter {
        /**
         * This list is used as given, and the pager shows one page per entry in list order.
         */
        private List<Fragment> fragments;

        public DownloadPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }
        @Override
        public int getCount() {
            // A null list reports zero pages, so getItem is never called on it.
            return fragments == null ? 0 : fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }
    }

    @Override
    public DownloadPage getCurrentPage() {
        // This throws IndexOutOfBoundsException if pages is empty or shorter than the pager's item
        // count.
        return pages.get(getCurrentItem());
    }
}
