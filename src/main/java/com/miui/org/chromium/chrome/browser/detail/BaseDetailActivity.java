/*
 * Base screen for detail activities. onCreate turns the launching intent's data URI and its
 * "media_file_name" extra into a MediaDetailModel, then lets the subclass supply the layout and
 * fill it. If the URI or the parsed model is missing, the activity finishes before any layout is
 * set, so subclass code in initContentView can rely on mMediaModel being non-null. initDetailView
 * is a helper for subclasses whose layout contains back_img and title_tv.
 */
package com.miui.org.chromium.chrome.browser.detail;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mi.globalbrowser.mini.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import miui.globalbrowser.common_business.ui.BaseActivity;

public abstract class BaseDetailActivity extends BaseActivity {
    protected MediaDetailModel mMediaModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = this.getIntent().getData();
        if (uri == null) {
            finish();
            return;
        }

        // The parse result decides whether the screen can open at all; a null model ends the
        // activity here.
        mMediaModel = MediaDetailModel.parse(uri, this.getIntent().getStringExtra("media_file_name"));
        if (mMediaModel == null) {
            finish();
            return;
        }

        // The layout is set only after the model exists, so getLayoutId and initContentView always
        // run with mMediaModel populated.
        setContentView(getLayoutId());
        initContentView();
    }

    protected abstract int getLayoutId();

    protected abstract void initContentView();

    /**
     * Expects R.id.back_img and R.id.title_tv in the current layout; if either is absent,
     * findViewById returns null and the calls below throw.
     */
    protected void initDetailView() {
        findViewById(R.id.back_img).setOnClickListener(new View.OnClickListener() {

            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                BaseDetailActivity.this.finish();
            }
        });
        
        // The title view is shown only for a non-empty title; otherwise its visibility stays as
        // the layout defines it.
        if (!TextUtils.isEmpty(mMediaModel.getTitle())) {
            TextView head = (TextView) BaseDetailActivity.this
                    .findViewById(R.id.title_tv);
            head.setText(mMediaModel.getTitle());
            head.setVisibility(View.VISIBLE);
        }
    }

}
