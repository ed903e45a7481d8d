/*
 * Describes one channel of the feed with public fields, and has a static prefix test that
 * classifies channel ids.
 */
package miui.globalbrowser.news.model.feed;

/**
 * One channel of the news and video feed, such as the YouTube web feed.
 */
public class ChannelInfo {
    /**
     * Ids of video channels start with this, as in "video-youtube-web".
     */
    private static final String VIDEO_CHANNEL_PREFIX = "video";

    public String id;
    public String name;
    /**
     * The page the channel's feed is loaded from.
     */
    public String url;
    /**
     * Logo shown for the channel's search.
     */
    public String logo;
    public int type;
    public int loadType;

    public static boolean isVideoChannel(String channelId) {
        // Example: "video-youtube-web" and "videos" both return true, because the test is a plain
        // prefix match, while null returns false.
        return channelId != null && channelId.startsWith(VIDEO_CHANNEL_PREFIX);
    }
}
