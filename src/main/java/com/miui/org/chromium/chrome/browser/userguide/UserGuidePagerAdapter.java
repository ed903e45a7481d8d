/*
 * Supplies the guide pager with three pages, creating a fresh UserGuideFragment for each index;
 * the count must match the activity's page-name list and its index-2 checks.
 */
package com.miui.org.chromium.chrome.browser.userguide;

import android.app.Fragment;
import android.app.FragmentManager;

import miui.globalbrowser.ui.widget.FragmentPageAdapter;

/**
 * @Description: 用户引导页.
 */

public class UserGuidePagerAdapter extends FragmentPageAdapter {
    public UserGuidePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return UserGuideFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return 3;
    }
}
