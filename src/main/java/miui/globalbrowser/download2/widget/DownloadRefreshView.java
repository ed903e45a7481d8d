/*
 * A centered text view with 16 dp of padding on every side, laid on the download list's background
 * color, that shows the pull guide tip; all of its setup happens in the constructor.
 */
package miui.globalbrowser.download2.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.download.R;

/**
 * The head of the download list's pull: it tells that letting go opens the private folder.
 */
public class DownloadRefreshView extends TextView {

    public DownloadRefreshView(Context context) {
        super(context);
        setText(R.string.download_refresh_guide_tip);
        setGravity(Gravity.CENTER);
        int padding = (int) DensityUtils.dpToPx(16);
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(getResources().getColor(R.color.download_list_bg));
    }
}
