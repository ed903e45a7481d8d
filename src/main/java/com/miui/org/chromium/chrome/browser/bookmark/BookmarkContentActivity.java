/*
 * Hosts a BookmarkFolderContentFragment in the content area when the intent's "type" extra is
 * "load_folder_content", and finishes at once otherwise. The fragment gets all of the intent's
 * extras as its arguments. Back first leaves the fragment's selection mode, and only then closes
 * the screen.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import android.os.Bundle;

import miui.globalbrowser.common_business.ui.BaseActivity;

/**
 * The folder screen: shows the bookmarks of the folder named by the extras ("type"
 * load_folder_content, "folder_name", "folder_uri", "force_touch") in a
 * BookmarkFolderContentFragment, which returns the picked page's URL as this screen's result.
 */
public class BookmarkContentActivity extends BaseActivity {

    private BookmarkFolderContentFragment folderFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent() != null ? getIntent().getExtras() : null;
        if (extras == null || !"load_folder_content".equals(extras.getString("type"))) {
            finish();
            return;
        }
        // After recreation the platform has already restored the fragment under its tag, so it is
        // looked up first and a second one is not added.
        folderFragment = (BookmarkFolderContentFragment) getFragmentManager()
                .findFragmentByTag(BookmarkFolderContentFragment.TAG);
        if (folderFragment == null) {
            folderFragment = new BookmarkFolderContentFragment();
            folderFragment.setArguments(extras);
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, folderFragment, BookmarkFolderContentFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (folderFragment != null && folderFragment.isInSelectionMode()) {
            folderFragment.handleBack();
        } else {
            super.onBackPressed();
        }
    }
}
