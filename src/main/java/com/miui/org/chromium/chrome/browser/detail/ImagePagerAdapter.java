package com.miui.org.chromium.chrome.browser.detail;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.i;
import androidx.fragment.app.m;

import java.util.List;

/**
 * Produces one ImageDetailFragment per path, in list order.
 */
public class ImagePagerAdapter extends m {
    private List<String> paths;

    public ImagePagerAdapter(i fm, List<String> mediaItems) {
        super(fm);
        // Keeps the caller's list itself, not a copy, so page count and content follow that list.
        this.paths = mediaItems;
    }

    @Override
    public int j() {
        return paths.size();
    }

    @Override
    public Fragment z(int position) {
        return ImageDetailFragment.newInstance(paths.get(position));
    }
}
