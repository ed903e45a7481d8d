/*
 * Video variant of the download list that lays items out as covers, two across the screen width.
 * The constructor derives cover width and height from the screen width and keeps them in fields.
 * convert applies them to each row's layout params, fills in name and size, and loads the cover.
 * onOrientationChanged repeats the size calculation and rebinds every row so the new size takes
 * effect.
 */
package miui.globalbrowser.download;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseViewHolder;

import java.io.File;
import java.util.List;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.util.DimenUtils;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.download2.DownloadItem;

import androidx.core.content.ContextCompat;

public class DownloadListVideoAdapter extends DownloadListRecycleAdapter {
    private int padding;
    private int coverWidth;
    private int coverHeight;

    public DownloadListVideoAdapter(Context context, int layoutId, List<DownloadItem> data) {
        super(context, layoutId, data);

        int marginLeftRight = 12; // dp
        padding = (int) DensityUtils.dpToPx(8f);
        // Horizontal space not used by covers is a 12dp margin on each side plus the padding.
        // Example at 3 px per dp on a 1080px screen: padding 24, spaceX 72 + 24 = 96, width (1080
        // - 96) / 2 = 492, height 492 * 324 / 492 = 324. This keeps a 164:108 shape.
        float spaceX = 2 * DensityUtils.dpToPx(marginLeftRight) + padding;

        float coverViewWidth = (DimenUtils.getScreenWidth(context) - spaceX) / 2;
        coverWidth = (int) coverViewWidth;
        coverHeight = (int) (coverWidth * DensityUtils.dpToPx(108f) / DensityUtils.dpToPx(164f));
        placeholderDrawable = ContextCompat.getDrawable(context, R.drawable.download_image_bg);
    }

    @Override
    public void bindToRecyclerView(RecyclerView recyclerView) {
        super.bindToRecyclerView(recyclerView);
        // Only left and right padding is set, matching the padding counted in spaceX.
        recyclerView.setPadding(padding, 0, padding, 0);
    }

    @Override
    protected void convert(BaseViewHolder helper, DownloadItem item) {
        if (item == null) {
            return;
        }
        super.convert(helper, item);
        ViewGroup layout = helper.getView(R.id.video_layout);
        layout.getLayoutParams().width = coverWidth;
        layout.getLayoutParams().height = coverHeight;

        String fileName = getItemTitle(item);

        helper.setText(R.id.video_name, fileName);
        helper.setText(R.id.video_size, FileTypeUtils.formatFileSize(item.getTotalSize(), 2));
        final ImageView videoCoverImg = helper.getView(R.id.video_cover_img);
        // The task key is the preferred cover source. The file path is used only when the key is
        // empty, and when both are empty no load is started.
        if (!TextUtils.isEmpty(item.getTaskKey())) {
            ImageLoader.load(item.getTaskKey(), videoCoverImg, placeholderDrawable, placeholderDrawable, (int) DensityUtils.dpToPx(4f));
        } else if (!TextUtils.isEmpty(item.getFilePath())){
            File file = new File(item.getFilePath());
            ImageLoader.load(file, videoCoverImg, placeholderDrawable, placeholderDrawable, (int) DensityUtils.dpToPx(4f));
        }
    }

    private Drawable placeholderDrawable;

    @Override
    public void onOrientationChanged(int newOrientation) {
        super.onOrientationChanged(newOrientation);

        int marginLeftRight = 12; // dp
        float spaceX = 2 * DensityUtils.dpToPx(marginLeftRight) + padding;

        float coverViewWidth = (DimenUtils.getScreenWidth(context) - spaceX) / 2;
        coverWidth = (int) coverViewWidth;
        coverHeight = (int) (coverWidth * DensityUtils.dpToPx(108f) / DensityUtils.dpToPx(164f));
        notifyDataSetChanged();
    }
}
