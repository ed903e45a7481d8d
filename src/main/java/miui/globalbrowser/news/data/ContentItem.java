/*
 * A Parcelable value object for a detail page, and also a MultiItemEntity row for the
 * recommendation lists. from copies the fields of a VideoListItem and marks the item a video. The
 * Parcel constructor and writeToParcel carry every field, so an item survives the trip in an
 * Intent extra. The flag methods near the end return fixed answers; getItemType, isVideo and
 * isInvalid depend only on type and url.
 */
package miui.globalbrowser.news.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import miui.globalbrowser.news.model.feed.VideoListItem;

/**
 * One piece of content opened in a detail page, such as a video with its recommendations. It is
 * passed to detail activities as the "media_key" extra.
 * <p>
 * Provider, publisher, stock id, newsfeed type, content type and play type describe server feed
 * items and are reported with analytics as they are; the items made here, from YouTube pages,
 * leave them unset.
 */
public class ContentItem implements Parcelable, MultiItemEntity {
    /**
     * Type of a video.
     */
    public static final int TYPE_VIDEO = 2;

    /**
     * Every string may be null; null survives the parcel round trip, because writeString and
     * readString keep it.
     */
    private String url;
    private String title;
    private String description;
    private String imageUrl;
    private String videoId;
    private String duration;
    private String channelId;
    /**
     * contentType through newsfeedType have getters but no setters, so they keep values only when
     * they come in through a parcel.
     */
    private String contentType;
    private String provider;
    private String publisher;
    private String stockId;
    private String newsfeedType;
    private String category;
    private String sourceType;
    /**
     * playType keeps its default of 0 unless it was read from a parcel.
     */
    private int playType;
    /**
     * type is 0 on a new ContentItem(), so isVideo is false and getItemType returns 0 until from
     * or setType sets it.
     */
    private int type;
    private int layoutType;
    private int likeType;

    public ContentItem() {
    }

    /**
     * The detail-page item for a video row of a feed.
     */
    public static ContentItem from(VideoListItem item) {
        // item must not be null, because its fields are read directly. Fields that VideoListItem
        // lacks stay null or 0.
        ContentItem content = new ContentItem();
        content.url = item.url;
        content.title = item.title;
        content.description = item.getDescription();
        content.imageUrl = item.getImageUrl();
        content.videoId = item.getVideoId();
        content.duration = item.getDuration();
        content.channelId = item.channelId;
        content.likeType = item.getLikeType();
        // Setting TYPE_VIDEO makes isVideo true and makes getItemType return 2, which selects the
        // video card layout.
        content.type = TYPE_VIDEO;
        return content;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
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

    public String getChannelId() {
        return channelId;
    }

    public String getContentType() {
        return contentType;
    }

    public String getProvider() {
        return provider;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getStockId() {
        return stockId;
    }

    public String getNewsfeedType() {
        return newsfeedType;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Where the item came from, such as "youtube_copy" for a video taken from a YouTube page.
     */
    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public int getPlayType() {
        return playType;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLayoutType(int layoutType) {
        this.layoutType = layoutType;
    }

    public int getLikeType() {
        return likeType;
    }

    public void setLikeType(int likeType) {
        this.likeType = likeType;
    }

    /**
     * The row layout of the item in a recommendation list: its type, so a video shows as a video
     * card.
     */
    @Override
    public int getItemType() {
        // Example: an item built by from returns 2 here.
        return type;
    }

    public boolean isVideo() {
        return type == TYPE_VIDEO;
    }

    /**
     * An item without a URL has nothing to open.
     */
    public boolean isInvalid() {
        // Both null and "" count as invalid.
        return TextUtils.isEmpty(url);
    }

    /**
     * These items carry no expiry time, so none is expired.
     */
    public boolean isExpired() {
        return false;
    }

    /**
     * Impressions of these items are not recorded on them, so each view reports one.
     */
    public boolean isImpressed() {
        return false;
    }

    /**
     * Only videos play, and they wait for the user: nothing here plays by itself.
     */
    public boolean isAutoPlayable() {
        return false;
    }

    /**
     * The read order must match writeToParcel exactly: fourteen strings and then four ints. A
     * field added to only one side shifts every later read.
     */
    protected ContentItem(Parcel in) {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        videoId = in.readString();
        duration = in.readString();
        channelId = in.readString();
        contentType = in.readString();
        provider = in.readString();
        publisher = in.readString();
        stockId = in.readString();
        newsfeedType = in.readString();
        category = in.readString();
        sourceType = in.readString();
        // The ints come after all the strings, in the order playType, type, layoutType, likeType.
        playType = in.readInt();
        type = in.readInt();
        layoutType = in.readInt();
        likeType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field is written here, including the ones that from never sets, so a reader always
        // finds all eighteen values.
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeString(videoId);
        dest.writeString(duration);
        dest.writeString(channelId);
        dest.writeString(contentType);
        dest.writeString(provider);
        dest.writeString(publisher);
        dest.writeString(stockId);
        dest.writeString(newsfeedType);
        dest.writeString(category);
        dest.writeString(sourceType);
        dest.writeInt(playType);
        dest.writeInt(type);
        dest.writeInt(layoutType);
        dest.writeInt(likeType);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Parcelable requires a public static field named CREATOR; Android uses it to rebuild the item
     * from the "media_key" extra.
     */
    public static final Creator<ContentItem> CREATOR = new Creator<ContentItem>() {
        @Override
        public ContentItem createFromParcel(Parcel in) {
            return new ContentItem(in);
        }

        @Override
        public ContentItem[] newArray(int size) {
            return new ContentItem[size];
        }
    };

    /**
     * Returns the same result as from.
     */
    public static ContentItem fromVideoListItem(VideoListItem item) {
        return from(item);
    }

    /**
     * These accessors forward to the ones above under other names: getDesc and setSubtitle use the
     * description field, setImage the image URL, and setSourceTag the source type.
     */
    public String getDesc() {
        return getDescription();
    }

    public void setImage(String imageUrl) {
        setImageUrl(imageUrl);
    }

    public void setSubtitle(String description) {
        setDescription(description);
    }

    public void setSourceTag(String sourceType) {
        setSourceType(sourceType);
    }
}
