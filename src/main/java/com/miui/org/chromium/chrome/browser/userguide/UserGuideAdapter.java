/*
 * Supplies the user guide pager with exactly three pages, each a UserGuideFragment created for
 * position 0, 1 or 2.
 */
package com.miui.org.chromium.chrome.browser.userguide;

import android.app.Fragment;
import android.app.FragmentManager;

import miui.globalbrowser.ui.widget.FragmentPageAdapter;

public class UserGuideAdapter extends FragmentPageAdapter {

    public UserGuideAdapter(FragmentManager fm) {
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
