/*
 * Supplies one ImageDetailFragment per path, by position. FragmentStatePagerAdapter destroys pages
 * that move off screen and recreates them from the stored path. The list is held by reference.
 */
package com.miui.org.chromium.chrome.browser.detail;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class ImagePagerAdapter extends FragmentStatePagerAdapter {
    private List<String> paths;

    public ImagePagerAdapter(FragmentManager fm, List<String> mediaItems) {
        super(fm);
        this.paths = mediaItems;
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Fragment getItem(int position) {
        return ImageDetailFragment.newInstance(paths.get(position));
    }
}
