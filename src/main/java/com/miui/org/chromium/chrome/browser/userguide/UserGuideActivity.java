/*
 * Runs the first-run guide: a three-page ViewPager with a dot indicator, a skip button and an
 * analytics event for each page shown and each exit action. Every tracked event looks up the
 * pager's current index in the page-name list, so that list is filled before the pager is built.
 * Index 2 is the last page: reaching it hides skip. Back or skip completes the guide when privacy
 * is approved, and otherwise jumps to page 2 or, from page 2, finishes.
 */
package com.miui.org.chromium.chrome.browser.userguide;

import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.privacy.PrivacyNavigator;
import com.miui.org.chromium.chrome.browser.privacy.PrivacyManager;
import com.miui.org.chromium.chrome.browser.privacy.UserExperienceProgram;

import java.util.ArrayList;
import java.util.HashMap;

import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.ui.BaseActivity;

/**
 * @Description:  用户引导界面
 */

public class UserGuideActivity extends BaseActivity implements View.OnClickListener {
    private ViewPager viewPager;
    private UserGuidePagerAdapter adapter;
    private View skipButton;
    private GuideIndicator indicator;
    /**
     * Analytics page names indexed by pager position; it must hold one entry per adapter page
     * (three), or trackGuideEvent reads past its end.
     */
    private ArrayList<String> pages = new ArrayList();

    private void setupIndicator() {
        this.indicator = (GuideIndicator) this.findViewById(R.id.guide_indicator);
        this.indicator.setItemCount(this.adapter.getCount());
        // Waits for the first layout pass so the page views exist and have positions; the listener
        // removes itself so this runs once.
        this.viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                UserGuideActivity.this.viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (UserGuideActivity.this.viewPager.getChildCount() > 0) {
                    View imageView = UserGuideActivity.this.viewPager.getChildAt(0).findViewById(R.id.thumb_img);
                    ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) UserGuideActivity.this.indicator.getLayoutParams();
                    // Places the dots just below the first page's image, using the image's bottom
                    // edge within its page.
                    param.topMargin = imageView.getBottom();
                }
                UserGuideActivity.this.indicator.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initPageList() {
        this.pages.add("video_downloader");
        this.pages.add("adblock");
        // The third page depends on consent: the privacy page while it is unapproved, otherwise
        // the night-mode page.
        if (!PrivacyManager.getInstance().isPrivacyApproved()) {
            this.pages.add("privacy");
        } else {
            this.pages.add("night_mode");
        }

    }

    private void setupViewPager() {
        this.viewPager = findViewById(R.id.view_pager);
        this.adapter = new UserGuidePagerAdapter(this.getFragmentManager());
        this.viewPager.setAdapter(this.adapter);
        this.skipButton = this.findViewById(R.id.skip_button);
        this.skipButton.setOnClickListener(this);
        this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.setChildSelected(position);
                // Index 2 is the last page, which carries its own start button, so skip is hidden
                // there.
                if (position == 2) {
                    skipButton.setVisibility(View.GONE);
                } else {
                    skipButton.setVisibility(View.VISIBLE);
                }

                trackGuideEvent("show");
            }
        });
        this.setupIndicator();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window wind = this.getWindow();
        // The fullscreen window flag, passed as both the value and the mask.
        wind.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            // This field exists from API 28. It lets content extend into short-edge display
            // cutouts.
            wind.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        this.setContentView(R.layout.user_guide_activity);
        // Must run before setupViewPager and the first trackGuideEvent, which index into the page
        // list.
        this.initPageList();
        this.setupViewPager();
        this.trackGuideEvent("show");
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Shared by skip and back. Example with privacy unapproved: on page 0 the pager jumps to page
     * 2; pressed again on page 2, the activity finishes without completing. With privacy approved,
     * any page completes the guide.
     */
    private void advanceOrExit(String op) {
        this.trackGuideEvent(op);
        if (PrivacyManager.getInstance().isPrivacyApproved()) {
            this.completeGuide();
        } else if (this.viewPager.getCurrentItem() == 2) {
            this.finish();
        } else {
            this.viewPager.setCurrentItem(2);
        }
    }

    public void onClick(View view) {
        if (view.getId() == R.id.skip_button) {
            this.advanceOrExit("click_skip");
        }
    }

    public void completeGuide() {
        // Turns off the show-guide flag, then routes to the user-experience screen while that
        // program is unset, otherwise to the tabbed browser.
        KvPrefs.setNeedShowGuidePage(false);
        if (!UserExperienceProgram.getInstance().isProgramSet()) {
            PrivacyNavigator.openUserExperience(this);
        } else {
            PrivacyNavigator.openChromeTabbed(this);
        }
        BrowserPreferences.getInstance().updateFirebaseCollection();
    }

    public void trackGuideEvent(String op) {
        HashMap<String, String> params = new HashMap();
        params.put("op", op);
        // Reads the pager's current item, so the pager must be set up before any call.
        params.put("page", this.pages.get(this.viewPager.getCurrentItem()));
        Analytics.trackWithParams("new_user_guide_op", params);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and handled like skip rather than closing the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.advanceOrExit("click_back");
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
