/*
 * List adapter for trending apps that exposes no items: the count is zero, getView returns the
 * recycled view unchanged, and the only state is a night-mode flag.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * trending app adapter.
 *
 */
public class TrendingAppsAdapter extends BaseAdapter {

    private boolean mIsNightMode = false;
    private Context mContext;

    public TrendingAppsAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Stores the flag, then notifyDataSetChanged makes any attached list query the adapter and
     * redraw.
     */
    public void updateNightMode(boolean isNightMode) {
        mIsNightMode = isNightMode;
        // update view
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convertView;
    }

}
