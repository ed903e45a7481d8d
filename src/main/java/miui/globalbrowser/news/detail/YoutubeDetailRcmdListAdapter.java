/*
 * Adapter for the list of recommended videos. Items of the video type get a RecommendViewHolder,
 * which shows a thumbnail, title, description and duration; other types get an empty holder. The
 * adapter keeps the night-mode flag and passes it into each bind, and setNightMode rebinds every
 * row when the flag changes. If a thumbnail fails to load, the holder asks ChannelIdParser for
 * another cover URL, stores it on the item and tries again.
 */
package miui.globalbrowser.news.detail;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.news.ColorMatrices;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.data.ContentItem;
import miui.globalbrowser.news.utils.ChannelIdParser;
import miui.globalbrowser.news.viewholder.EmptyViewHolder;

public class YoutubeDetailRcmdListAdapter extends BaseMultiItemQuickAdapter<ContentItem, BaseViewHolder> {
    /**
     * Read once when the adapter is built; after that it changes only through setNightMode.
     */
    private boolean nightMode = NightModeManager.getInstance().isNightMode();

    public YoutubeDetailRcmdListAdapter(Context context) {
        // The adapter starts with no data list.
        super(null);
    }

    @Override
    protected void convert(BaseViewHolder helper, ContentItem item) {
        // Only recommendation holders are filled; empty holders get no data.
        if(helper instanceof RecommendViewHolder) {
            ((RecommendViewHolder) helper).bind(item, nightMode);
        }
    }

    int getDataCount() {
        return getData().size();
    }

    /**
     * Returns early when the mode is unchanged, so a repeated call causes no full rebind.
     */
    public void setNightMode(boolean night) {
        if(nightMode == night) {
            return;
        }
        nightMode = night;
        notifyDataSetChanged();
    }

    @Override
    public BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        // Only video items get the recommendation layout.
        if(viewType == ContentItem.TYPE_VIDEO) {
            // Video items use the recommendation row; every other view type gets the empty layout.
            return new RecommendViewHolder(getItemView(R.layout.item_youtube_detail_rcmd, parent));
        }
        return new EmptyViewHolder(getItemView(R.layout.news_flow_item_layout_empty, parent));
    }

    static class RecommendViewHolder extends BaseViewHolder {
        TextView titleView;
        TextView descView;
        ImageView imageView;
        TextView durationView;

        private int pickColor(boolean nightMode, int dayColor, int nightColor) {
            return itemView.getResources().getColor(nightMode ? nightColor : dayColor);
        }

        /**
         * At night the thumbnail is darkened with the same color matrix the header uses on the
         * avatar; by day the filter is cleared with null.
         */
        private ColorFilter nightColorFilter(boolean nightMode) {
            return nightMode? new ColorMatrixColorFilter(new ColorMatrix(ColorMatrices.DARKEN_MATRIX)) : null;
        }

        RecommendViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_item_title);
            descView = itemView.findViewById(R.id.tv_item_desc);
            imageView = itemView.findViewById(R.id.img_left);
            durationView = itemView.findViewById(R.id.tv_duration);
        }

        /**
         * Clears any old image and shows a placeholder background for the mode, then loads the URL
         * with corners rounded to 3 dp.
         */
        private void loadImage(final ContentItem item, final boolean nightMode) {
            ImageView icon = imageView;
            icon.setImageDrawable(null);
            icon.setBackgroundResource(nightMode ? R.drawable.news_img_default_night : R.drawable.news_img_default);

            ImageLoader.load(item.getImageUrl(), icon, -1, -1, (int) DensityUtils.dpToPx(3f), new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean b) {
                    // The parser works from the page URL and the failed image URL; a null result
                    // ends the retry and leaves the placeholder.
                    String possibleCoverUrl = ChannelIdParser.parse(item.getUrl(), item.getImageUrl());
                    if (possibleCoverUrl == null) {
                        return true;
                    }
                    // The new URL is stored on the item, so a later bind uses it at once.
                    item.setImageUrl(possibleCoverUrl);
                    // The reload is posted, so it starts only after this failure callback has
                    // returned.
                    ThreadUtils.post(() -> loadImage(item, nightMode));
                    // Returning true tells Glide the failure is handled, so it does not act on the
                    // target itself.
                    return true;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean b) {
                    // Returning false lets Glide set the loaded drawable on the view.
                    return false;
                }
            });

            // The filter is set on the view, not on one drawable, so it also covers the image that
            // arrives later.
            icon.setColorFilter(nightColorFilter(nightMode));
        }

        protected void bind(ContentItem info, boolean nightMode) {
            loadImage(info, nightMode);
            titleView.setText(info.getTitle());
            titleView.setTextColor(pickColor(nightMode, R.color.youtube_detail_header_title, R.color.youtube_detail_header_title_night));
            descView.setText(info.getDesc());
            descView.setTextColor(pickColor(nightMode, R.color.youtube_detail_header_desc, R.color.youtube_detail_header_desc_night));
            durationView.setText(info.getDuration());
            durationView.setTextColor(pickColor(nightMode, R.color.video_recommend_item_time_text_color, R.color.video_recommend_item_time_text_color_night));
        }

    }
}
