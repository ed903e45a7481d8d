/*
 * Custom RelativeLayout that inflates its own layout, hides the clean-up button, and reads
 * external storage size through StatFs once at construction. The text shows free space followed by
 * a total string computed once. The progress bar shows the used percentage. updateMemInfo re-reads
 * only the free bytes and refreshes the views only when that number changed.
 */
package miui.globalbrowser.download;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.File;

/**
 * Bottom bar that shows free and total external storage with a usage bar. Its clean-up button is
 * hidden by hideCleanUpButton.
 */
public class DownloadBottomBar extends RelativeLayout implements View.OnClickListener {

    private TextView mTextView;
    private Button mButton;
    private ProgressBar mProgressBar;
    private StatFs mStatFs = null;
    private long mTotalMem;
    private long mAvaiMem;
    /**
     * Total-size text, formatted once in initLayout and appended after the free-space text on each
     * refresh.
     */
    private String mMemoryInfoString = null;

    public DownloadBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initLayout();
    }

    private void hideCleanUpButton() {
        // Gives the progress bar an end margin equal to the bar padding while the button is set to
        // GONE.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mProgressBar.getLayoutParams();
        lp.setMarginEnd(getResources().getDimensionPixelSize(R.dimen.download_bottom_bar_padding));

        mButton.setVisibility(View.GONE);
    }

    private void initLayout() {
        inflate(getContext(), R.layout.download_bottom_bar, this);

        mTextView = findViewById(R.id.memory_info);
        mButton = findViewById(R.id.do_clean_up);
        mButton.setOnClickListener(this);
        mProgressBar = findViewById(R.id.download_progress);

        hideCleanUpButton();

        File path = Environment.getExternalStorageDirectory();
        if (path != null) {
            mStatFs = new StatFs(path.getPath());
        }

        // The total is read only here and is never refreshed by updateMemInfo.
        mAvaiMem = mStatFs.getAvailableBytes();
        mTotalMem = mStatFs.getTotalBytes();

        mMemoryInfoString = String.format(getResources().getString(R.string.download_memory_info_total),
                DownloadUtils.convertFileSize(mTotalMem, 0));
        setBackground(getResources().getDrawable(R.drawable.bottom_bar_bg));
        setupAvaiMem();
        // Passing null still marks the bar clickable in Android, so taps on the bar are consumed
        // without running any handler. The button keeps its own listener.
        setOnClickListener(null);
    }

    public void updateMemInfo() {
        // Re-reads the same external storage path. The views are touched only when free bytes
        // differ from the last reading.
        mStatFs.restat(Environment.getExternalStorageDirectory().getPath());
        long availableBytes = mStatFs.getAvailableBytes();
        if (mAvaiMem == availableBytes) {
            return;
        }

        mAvaiMem = availableBytes;
        setupAvaiMem();
    }

    private void setupAvaiMem() {
        int progress = 0;
        if (mTotalMem != 0) {
            // Integer percent of free space, truncated. For example, 16 GB free of 64 GB gives 25,
            // so the bar shows 75 used. A total of 0 leaves progress at 0, giving a full bar.
            progress = (int)(mAvaiMem * 100/mTotalMem);
        }

        mProgressBar.setMax(100);
        mProgressBar.setProgress(100 - progress);
        String availSizeString = String.format(getResources().getString(R.string.download_memory_info_avai),
                DownloadUtils.convertFileSize(mAvaiMem, 1));
        mTextView.setText(availSizeString + mMemoryInfoString);
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
        int id = v.getId();

        // The Sensors Data tracking call above runs for every click, while only the clean-up
        // button opens the clean-up screen.
        if (id == R.id.do_clean_up) {
            DownloadUtils.openCleanUp(getContext());
        }
    }
}
