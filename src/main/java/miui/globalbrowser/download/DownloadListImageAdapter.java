/*
 * Image variant of the download list. For each row it first applies the base adapter's checkbox
 * handling, then loads the image view from the item's URL. The placeholder drawable it uses is
 * built once in the constructor. When bound to a RecyclerView it pads the list by 10dp and adds a
 * decoration that gives each item 2dp on every side.
 */
package miui.globalbrowser.download;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.download2.DownloadItem;

import androidx.core.content.ContextCompat;

public class DownloadListImageAdapter extends DownloadListRecycleAdapter {
    private int padding;

    public DownloadListImageAdapter(Context context, int layoutId, List<DownloadItem> data) {
        super(context, layoutId, data);
        padding = (int) DensityUtils.dpToPx(10f);
        placeholderDrawable = ContextCompat.getDrawable(context, R.drawable.download_image_bg);
    }

    @Override
    public void bindToRecyclerView(RecyclerView recyclerView) {
        super.bindToRecyclerView(recyclerView);
        // Combined with the 2dp item offsets, the outer edge gets 12dp and two neighbouring items
        // end up 4dp apart.
        recyclerView.setPadding(padding, padding, padding, padding);
        recyclerView.addItemDecoration(new ItemOffsetDecoration());
    }

    @Override
    protected void convert(BaseViewHolder helper, DownloadItem item) {
        if (item == null) {
            return;
        }
        super.convert(helper, item);
        ImageView imageView = helper.getView(R.id.image);
        ImageLoader.load(item.getUrl(), imageView, placeholderDrawable, placeholderDrawable,  (int) DensityUtils.dpToPx(4f));
    }
    private Drawable placeholderDrawable;

    private static class ItemOffsetDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // An empty-view count of 1 means the adapter is showing its empty view. In that case
            // outRect is left untouched, so that view gets no offset.
            if (parent.getAdapter() instanceof BaseQuickAdapter && ((BaseQuickAdapter) parent.getAdapter()).getEmptyViewCount() == 1) {
                // 当没有图片，只显示EmptyView的时候，EmptyView不设置margin
            } else {
                int padding =  (int) DensityUtils.dpToPx(2f);
                outRect.set(padding, padding, padding, padding);
            }
        }
    }
}
