/*
 * Binds a generic download row. After the base checkbox handling it loads a file-type thumbnail
 * into the icon. For APK files it then starts a second load from the file on disk, with the APK
 * drawable as fallback. Finally it fills the title and size text.
 */
package miui.globalbrowser.download;

import android.content.Context;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.img.ImageSource;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.download2.DownloadItem;

public class DownloadListOtherAdapter extends DownloadListRecycleAdapter {

    public DownloadListOtherAdapter(Context context, int layoutId, List<DownloadItem> data) {
        super(context, layoutId, data);
    }


    @Override
    protected void convert(BaseViewHolder helper, DownloadItem item) {
        if (item == null) {
            return;
        }
        super.convert(helper, item);

        final ImageView fileTypeImageView = helper.getView(R.id.download_icon);

        // Set file icon
        String extension = item.getFileExtension();
        // Runs for every item, APK files included; the APK load below is started after it on the
        // same ImageView.
        FileTypeUtils.loadThumbnail(fileTypeImageView, item.getUrl(), item.getFilePath(), item.getFileName(), extension);
        // Matches only when the whole extension equals "apk", ignoring case.
        if("apk".equalsIgnoreCase(extension)) {
            ImageSource imageThumbnail = new ImageSource(item.getFilePath());
            ImageLoader.load(imageThumbnail, fileTypeImageView, R.drawable.file_type_apk, R.drawable.file_type_apk, (int) DensityUtils.dpToPx(4));
        }

        // getItemTitle falls back to the unknown-title string resource when the item title is
        // empty.
        helper.setText(R.id.download_title, getItemTitle(item));
        helper.setText(R.id.status_info, item.getSizeText());
    }
}
