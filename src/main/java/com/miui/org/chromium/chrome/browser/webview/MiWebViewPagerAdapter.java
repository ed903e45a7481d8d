/*
 * Backs a ViewPager with an ordered list of views, using each view itself as its page key. Callers
 * add or remove views and then notify the pager themselves.
 */
package com.miui.org.chromium.chrome.browser.webview;

import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MiWebViewPagerAdapter extends PagerAdapter {

    private List<View> mViews;

    public MiWebViewPagerAdapter() {
        mViews = new ArrayList<View>();
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    /**
     * Returns the view's current index so the pager keeps or moves the page. A view no longer in
     * the list yields POSITION_NONE, so the pager drops it.
     */
    @Override
    public int getItemPosition(Object object) {
        if (object != null && mViews.contains(object)) {
            return mViews.indexOf(object);
        }
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mViews.get(position));
        return mViews.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Out-of-range positions are logged and give null instead of throwing.
     */
    public View getItemView(int position) {
        if (position < 0 || position >= mViews.size()) {
            Log.e("MiWebViewPagerAdapter", "Invalid position:" + position + " mViews size:" + mViews.size());
            return null;
        }
        return mViews.get(position);
    }

    /**
     * Nothing is attached or notified here. The pager sees the change only after
     * notifyDataSetChanged is called.
     */
    public void add(View v) {
        mViews.add(v);
    }

    /**
     * Returns the removed view, or null after logging when the position is out of range. The pager
     * is not notified here.
     */
    public View remove(int position) {
        if (position < 0 || position >= mViews.size()) {
            Log.e("MiWebViewPagerAdapter", "Invalid position:" + position + " mViews size:" + mViews.size());
            return null;
        }
        return mViews.remove(position);
    }
}
