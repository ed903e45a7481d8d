/*
 * Supplies a ViewPager with views kept in a list, where each page's item object is the view
 * itself. addView and removeView change only the list, so the caller must notify the pager
 * afterwards. getItemPosition then reports removed views as POSITION_NONE, and the pager drops
 * them.
 */
package com.miui.org.chromium.chrome.browser.webview;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class WebViewPagerAdapter extends PagerAdapter {
    private List<View> mViews = new ArrayList<View>();

    public View getView(int position) {
        if (position >= 0 && position < mViews.size()) {
            return mViews.get(position);
        }

        Log.e("MiWebViewPagerAdapter", "Invalid position:" + position + " mViews size:" + mViews.size());

        return null;
    }

    public View removeView(int position) {
        if (position >= 0 && position < mViews.size()) {
            return mViews.remove(position);
        }

        Log.e("MiWebViewPagerAdapter", "Invalid position:" + position + " mViews size:" + mViews.size());

        return null;

    }

    /**
     * Removes the view only from the container; it stays in the list until removeView is called.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public int getItemPosition(Object object) {
        if (object != null && mViews.contains(object)) {
            return mViews.indexOf(object);
        } else {
            return POSITION_NONE;
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Assumes a valid position. The same view is added and returned, and isViewFromObject
        // compares it by identity.
        container.addView(mViews.get(position));
        return mViews.get(position);
    }

    public void addView(View v) {
        mViews.add(v);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
