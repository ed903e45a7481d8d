/*
 * Builds one row of the download list in code and exposes setters that callers use to fill it. The
 * constructor inflates the row layout into this FrameLayout, gives the middle ViewStub the
 * downloaded-item layout, then looks up each child view once and keeps it in a field, so later
 * setters work on those references without further lookups. The text and progress setters also
 * make their view visible. The int-taking visibility setters pass a View visibility constant
 * straight through.
 */
package miui.globalbrowser.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.common.util.LocaleUtils;

public class DownloadItemView extends FrameLayout {
    private ImageView icon;
    private TextView title;
    private TextView subTitle;
    private TextView statusInfo;
    private ProgressBar progressBar;
    private ImageView statusButton;
    private View videoTriangle;
    private View redDot;
    private CheckBox checkbox;

    public DownloadItemView(Context context) {
        super(context);
        inflate(context, R.layout.download_list_item, this);

        // The stub gets its layout and is inflated before any findViewById below, so views
        // supplied by the middle layout exist when they are looked up.
        ViewStub stub = (ViewStub) findViewById(R.id.download_item_middle_stub);
        stub.setLayoutResource(R.layout.download_downloaded_item_middle);

        RelativeLayout layout = (RelativeLayout) stub.inflate();

        icon = (ImageView) findViewById(R.id.download_icon);
        title = (TextView) findViewById(R.id.download_title);
        subTitle = (TextView) findViewById(R.id.size_info);
        statusInfo = (TextView) findViewById(R.id.status_info);
        checkbox = (CheckBox) findViewById(android.R.id.checkbox);
        // Set here so each row gets the same checkbox drawable that DownloadListRecycleAdapter
        // also sets on bind.
        checkbox.setButtonDrawable(R.drawable.miui_support__btn_checkbox_light);
        statusButton = (ImageView) findViewById(R.id.action_button2);
        progressBar = (ProgressBar) findViewById(R.id.download_progressbar);
        videoTriangle = findViewById(R.id.download_video_triangle);
        redDot = findViewById(R.id.download_reddot);
        LocaleUtils.setRoundCorner(icon, (int) DensityUtils.dpToPx(4));
    }

    /**
     * Flips only the checked state; the checkbox's visibility is left as it is.
     */
    public void toggleCheckbox() {
        checkbox.setChecked(!checkbox.isChecked());
    }

    /**
     * Maps an int code to a drawable: 1 downloading, 2 warn, 3 fail, 4 pause. There is no default
     * branch, so any other value leaves the current image unchanged.
     */
    public void setStatusIcon(int iconType) {
        switch (iconType){
            case 1:
                statusButton.setImageResource(R.drawable.download_status_downloading);
                break;
            case 4:
                statusButton.setImageResource(R.drawable.download_status_pause);
                break;
            case 3:
                statusButton.setImageResource(R.drawable.download_status_fail);
                break;
            case 2:
                statusButton.setImageResource(R.drawable.download_status_warn);
                break;
        }
    }

    public ImageView getIcon() {
        return icon;
    }

    public View getStatusButton() {
        return statusButton;
    }

    public void setCheckboxVisible(boolean isVisiable){
        if(isVisiable){
            checkbox.setVisibility(View.VISIBLE);
        } else {
            checkbox.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike toggleCheckbox, checking or unchecking here also makes the checkbox visible.
     */
    public void setChecked(boolean check){
        checkbox.setVisibility(View.VISIBLE);
        checkbox.setChecked(check);
    }

    public void setDownloadReddot(int visibility) {
        redDot.setVisibility(visibility);
    }

    public void setIcon(int resId) {
        this.icon.setImageResource(resId);
    }

    /**
     * Writing a progress value shows the bar; hiding it again needs setProgressBarVisible.
     */
    public void setProgress(int progress){
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
    }

    public void setProgressBarVisible(int visibility) {
        progressBar.setVisibility(visibility);
    }


    public void setStatusBtnVisible(int visibility) {
        statusButton.setVisibility(visibility);
    }

    /**
     * Setting text also shows the view; no setter here hides the status info again.
     */
    public void setStatusInfo(CharSequence info) {
        statusInfo.setVisibility(View.VISIBLE);
        statusInfo.setText(info);
    }

    /**
     * colorId is a color resource id resolved through getResources, not a color value. Passing an
     * ARGB int fails the resource lookup.
     */
    public void setStatusInfoColor(int colorId ) {
        statusInfo.setTextColor(getResources().getColor(colorId));
    }

    public void setSubTitle(CharSequence text) {
        subTitle.setVisibility(View.VISIBLE);
        subTitle.setText(text);
    }

    public void setSubTitleColor(int colorId){
        subTitle.setTextColor(getResources().getColor(colorId));
    }

    public void setSubTitleVisible(int visibility) {
        subTitle.setVisibility(visibility);
    }

    public void setTitle(String textValue) {
        title.setText(textValue);
    }

    public void setVideoTriangleVisible(int visibility) {
        videoTriangle.setVisibility(visibility);
    }

    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    public void setIcon(Bitmap bitmap) {
        icon.setImageBitmap(bitmap);
    }
}
