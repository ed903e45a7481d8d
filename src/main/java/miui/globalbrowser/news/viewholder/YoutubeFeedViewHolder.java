/*
 * Renders one YouTube video row. `bind` casts the item to `VideoListItem`, fills in the title,
 * extra info and duration, starts the cover and avatar image loads, then applies day or night
 * colours. If the cover fails to load, an alternative url is looked up and the load is restarted
 * on the UI thread. Every colour choice depends on the night-mode flag set by the base `bind`, so
 * `super.bind` must run first.
 */
package miui.globalbrowser.news.viewholder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.model.feed.VideoListItem;
import miui.globalbrowser.news.utils.ChannelIdParser;

public class YoutubeFeedViewHolder extends FlowViewHolder {

    YoutubeFeedViewHolder(View view) {
        super(view);
    }

    /**
     * Every background and text colour is picked from `nightMode`. The cover gets a null filter in
     * day mode, which clears darkening left over when a recycled holder was last bound in night
     * mode.
     */
    private void setupColors() {
        getView(R.id.youtube_duration).setBackgroundResource(
            nightMode ? R.color.web_feed_duration_bg_night : R.color.web_feed_duration_bg);
        getView(R.id.youtube_divider)
            .setBackgroundResource(nightMode ? R.color.web_feed_item_divider_night : R.color.web_feed_item_divider);

        ((TextView) getView(R.id.youtube_title))
            .setTextColor(getColor(nightMode ? R.color.web_feed_title_text_color_night : R.color.web_feed_title_text_color));
        ((TextView) getView(R.id.youtube_duration))
            .setTextColor(getColor(nightMode ? R.color.web_feed_duration_text_night : R.color.web_feed_duration_text));
        ((TextView) getView(R.id.youtube_extra))
            .setTextColor(getColor(nightMode ? R.color.web_feed_extra_text_color_night : R.color.web_feed_extra_text_color));
        ((ImageView) getView(R.id.youtube_cover)).setColorFilter(createColorFilter());
    }

    /**
     * The filter is set on each bind, so a recycled row that switches mode gets the correct tint.
     */
    private void loadAvatar(String url) {
        ImageView imageView = getView(R.id.youtube_avatar);
        ImageLoader.load(url, imageView, R.drawable.slide_video_avatar, R.drawable.slide_video_avatar);
        imageView.setColorFilter(createColorFilter());
    }

    /**
     * Clears the previous image and shows a default background for the current mode. This keeps a
     * recycled row from showing the last video's cover while the new one loads.
     */
    private void loadCover(VideoListItem item) {
        ImageView imageView = getView(R.id.youtube_cover);
        imageView.setImageDrawable(null);
        imageView.setBackgroundResource(nightMode ? R.drawable.news_img_default_night : R.drawable.news_img_default);
        ImageLoader.load(item.getImageUrl(), imageView, -1, -1, new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                // retry with an alternative cover url, if one exists
                String url = ChannelIdParser.findCoverUrl(item.url, item.getImageUrl());
                // Returning true marks the failure as handled, so Glide does not pass it on to the
                // target.
                if (url == null) {
                    return true;
                }
                // Storing the url on the item means the retried `loadCover`, and any later rebind
                // of the same item, use the alternative. Each further failure asks `findCoverUrl`
                // again.
                item.setImageUrl(url);
                // The retry runs on a later pass of the UI loop, outside the callback of the
                // request that failed.
                ThreadUtils.postOnUiThread(() -> YoutubeFeedViewHolder.this.loadCover(item));
                return true;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Returning false lets Glide put the drawable into the ImageView as usual.
                return false;
            }
        });
    }


    @Override
    public void bind(ListItem item, boolean nightMode) {
        super.bind(item, nightMode);

        // Only holders created for `YOUTUBE_VIDEO` reach this method, so the cast relies on items
        // of that type being `VideoListItem`.
        VideoListItem videoItem = (VideoListItem) item;
        setText(R.id.youtube_title, videoItem.title);
        setText(R.id.youtube_extra, videoItem.getExtraInfo());
        setText(R.id.youtube_duration, videoItem.getDuration());

        loadCover(videoItem);
        loadAvatar(videoItem.getAvatarUrl());

        // Colours are applied last, after `super.bind` has stored the mode.
        setupColors();
    }
}
