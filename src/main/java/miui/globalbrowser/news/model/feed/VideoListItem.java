/*
 * Holds the fields of one video row of a feed and moves them in and out of the feed cache.
 * fillValues writes each field to its own column of a ContentValues row, and loadCached reads a
 * channel's cached rows back through NewsFlowTracker. The alias accessors (setImage, setSubtitle,
 * setDesc, getExtraInfo, getAvatarUrl, getLinkUrl) only forward to the main getters and setters,
 * so both names always read and write the same field.
 */
package miui.globalbrowser.news.model.feed;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.news.data.db.NewsFlowTracker;

/**
 * A video row of a feed, such as a YouTube video with its cover, length and uploader.
 */
public class VideoListItem extends ListItem {
    /**
     * Written to the content_id column by fillValues.
     */
    private String videoId;
    private String imageUrl;
    /**
     * Written to the extra column; setSubtitle and setDesc also set it, and getExtraInfo reads it.
     */
    private String description;
    private String duration;
    /**
     * The uploader's avatar.
     */
    private String sourceIcon;
    /**
     * The uploader's channel page.
     */
    private String channelLink;
    private int likeType;

    public VideoListItem(int itemType) {
        super(itemType);
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The length as shown, such as "4:13".
     */
    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getSourceIcon() {
        return sourceIcon;
    }

    public void setSourceIcon(String sourceIcon) {
        this.sourceIcon = sourceIcon;
    }

    public String getChannelLink() {
        return channelLink;
    }

    public void setChannelLink(String channelLink) {
        this.channelLink = channelLink;
    }

    public int getLikeType() {
        return likeType;
    }

    public void setLikeType(int likeType) {
        this.likeType = likeType;
    }

    /**
     * The rows cached for the channel, in table order; an empty list when there are none or the
     * table cannot be read. Runs a provider query, so not on the main thread.
     */
    public static List<ListItem> loadCached(Context context, ChannelInfo channel) {
        // The channel key is bound as the one argument of the "channel = ?" selection, so
        // characters in it cannot change the selection text.
        List<ListItem> items = NewsFlowTracker.query(context, "channel = ?",
                new String[]{getChannelKey(channel)});
        // A null result from the query becomes a new empty list, so callers never get null.
        return items != null ? items : new ArrayList<ListItem>();
    }

    @Override
    protected void fillValues(ContentValues values) {
        // Every field is put even when null, so a half-filled item stores nulls in those columns
        // rather than leaving them out.
        values.put("content_id", videoId);
        values.put("imgs", imageUrl);
        values.put("extra", description);
        values.put("duration_text", duration);
        values.put("sourceIcon", sourceIcon);
        values.put("channel_link", channelLink);
        // Stored as an integer, unlike the text columns above.
        values.put("like_type", likeType);
    }

    /**
     * Alias of setImageUrl; both set the same imageUrl field.
     */
    public void setImage(String imageUrl) {
        setImageUrl(imageUrl);
    }

    public void setSubtitle(String description) {
        setDescription(description);
    }

    public void setDesc(String description) {
        setDescription(description);
    }

    public String getExtraInfo() {
        return getDescription();
    }

    public String getAvatarUrl() {
        return getSourceIcon();
    }

    public String getLinkUrl() {
        return getChannelLink();
    }
}
