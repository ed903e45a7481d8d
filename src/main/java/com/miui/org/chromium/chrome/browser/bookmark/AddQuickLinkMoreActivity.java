/*
 * Shows a two-tab screen: a tab layout bound to a view pager whose adapter serves a recommendation
 * fragment at position 0 and an add-link-or-bookmark fragment at position 1. Both fragments are
 * built once in onCreate from the intent's extras, and the recommendation one also gets a web page
 * URL. The hardware back key and the toolbar back button share one path that hides the keyboard
 * and lets the recommendation tab consume the press first. Fragment state is cleared on save, so a
 * recreated activity relies on the fragments onCreate builds.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.miui.org.chromium.chrome.R;

import miui.globalbrowser.common.util.ActivityUtils2;
import miui.globalbrowser.common.util.StatusBarUtils;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.common_business.ui.BasePermissionActivity;
import miui.globalbrowser.ui.widget.FragmentPageAdapter;

public class AddQuickLinkMoreActivity extends BasePermissionActivity {
    private ViewPager viewPager;
    private AddQuickLinkOrBookmarkFragment addFragment;
    private QuickLinkRecommendFragment recommendFragment;

    @Override
    protected int getLayoutResId() {
        return R.layout.add_bookmark_more;
    }

    @Override
    public void onBackPressed() {
        ActivityUtils2.hideSoftInput(this);
        // Only the recommendation tab is asked; if its handleBackPressed returns true the press is
        // consumed and the activity stays open. On the other tab, or when it returns false, the
        // activity handles back normally.
        if(viewPager.getCurrentItem()==0&&recommendFragment.handleBackPressed()){
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        findViewById(R.id.tab_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls onBackPressed rather than finish so the toolbar button gets the same
                // keyboard hiding and tab handling.
                AddQuickLinkMoreActivity.this.onBackPressed();
            }
        });
        Bundle arguments = getIntent().getExtras();
        // With no extras an empty bundle is used, so setArguments and the putString below always
        // get a non-null bundle.
        if (arguments == null) {
            arguments = new Bundle();
        }
        addFragment = new AddQuickLinkOrBookmarkFragment();
        addFragment.setArguments(arguments);
        recommendFragment = new QuickLinkRecommendFragment();
        // This key is put after the add fragment gets its arguments and before the recommendation
        // fragment does.
        arguments.putString("web_view_url", "http://topsites.example/browser/h5-apps/add-topsites/index.html");
        recommendFragment.setArguments(arguments);
        QuickLinkPagerAdapter adapter = new QuickLinkPagerAdapter(getFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        StatusBarUtils.setDarkStatusBar(this, !NightModeManager.getInstance().isNightMode());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null is stored under the keys the activity uses for saved fragment state, so there is no
        // saved fragment state to restore.
        outState.putParcelable("android:support:fragments", null);
        outState.putParcelable("android:fragments", null);
    }



    /**
     * The page count is fixed at 2, and each position returns the same fragment instance created
     * in onCreate rather than a new one.
     */
    private class QuickLinkPagerAdapter extends FragmentPageAdapter{

        public QuickLinkPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position){
                case 0:
                    return recommendFragment;
                case 1:
                    return addFragment;
                default:
                    // Not reached while getCount returns 2.
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position){
                case 0:
                    return getString(R.string.bookmark_entry_recommend);
                case 1:
                    return getString(R.string.bookmarks_title);
                default:
                    return "";
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
