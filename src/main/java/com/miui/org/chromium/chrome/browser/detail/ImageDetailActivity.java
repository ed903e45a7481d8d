/*
 * Shows full-screen images that the user can swipe through. The launching intent carries a list of
 * file paths and a start index; ImagePagerAdapter turns these into one page per path. The page
 * fragments call back into toggleControls and setTitleText, which drive the controls bar and title
 * that all pages share. When the list is missing or empty, the activity finishes.
 */
package com.miui.org.chromium.chrome.browser.detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.miui.org.chromium.chrome.R;

import java.util.List;

import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.common_business.ui.BasePermissionActivity;

public class ImageDetailActivity extends BasePermissionActivity {

    private ViewPager viewPager;
    private TextView titleView;
    private View controlsView;

    private void loadMediaList() {
        Intent intent = getIntent();
        // The list is read under the "media_file_list" extra. A null or empty list skips all pager
        // setup.
        List<String> urls = intent.getStringArrayListExtra("media_file_list");
        if (urls != null && !urls.isEmpty()) {
            // The start index defaults to 0 when the "media_file_index" extra is absent.
            int position = intent.getIntExtra("media_file_index", 0);
            viewPager = findViewById(R.id.viewpager_detail);
            ImagePagerAdapter adapter = new ImagePagerAdapter(getSupportFragmentManager(), urls);
            // Leaves a 10dp gap between pages, converted to pixels; the cast drops any fraction.
            viewPager.setPageMargin((int) DensityUtils.dpToPx(10));
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(position);
        } else {
            // finish() only schedules the close, so onCreate still goes on to initViews.
            finish();
        }
    }

    /**
     * Looks up the controls container and title, and makes the back button close the activity.
     */
    protected void initViews() {
        controlsView = findViewById(R.id.controls_view);
        titleView = findViewById(R.id.tv_title);
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void toggleControls() {
        // INVISIBLE rather than GONE keeps the controls' layout space, so the page does not shift
        // when they are hidden.
        if (controlsView.getVisibility() == View.VISIBLE) {
            controlsView.setVisibility(View.INVISIBLE);
        } else {
            controlsView.setVisibility(View.VISIBLE);
        }
    }

    public void setTitleText(String text) {
        titleView.setText(text);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both steps look up views by id, so the layout from getLayoutResId must contain
        // viewpager_detail, controls_view, tv_title and back_button.
        loadMediaList();
        initViews();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_image_detail;
    }

}
