package miui.globalbrowser.download;

import android.content.Context;

import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import miui.globalbrowser.download2.DownloadItem;

/**
 * Audio download list. The icon is chosen from the file extension.
 */
public class DownloadListMusicAdapter extends DownloadListRecycleAdapter {

    public DownloadListMusicAdapter(Context context, int layoutId, List<DownloadItem> data) {
        super(context, layoutId, data);
    }


    @Override
    protected void convert(BaseViewHolder helper, DownloadItem item) {
        if (item == null) {
            return;
        }
        // The base class sets the checkbox state before the row content is filled in.
        super.convert(helper, item);

        String extension = item.getFileExtension();
        // The icon uses the file extension, while the shown text uses getItemTitle with its
        // unknown-title fallback.
        helper.setImageResource(R.id.download_icon, FileTypeUtils.getAudioIcon(extension));
        helper.setText(R.id.download_title, getItemTitle(item));
        helper.setText(R.id.status_info, item.getSizeText());
    }

}
