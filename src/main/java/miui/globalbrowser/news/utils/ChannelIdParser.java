/*
 * Works out video ids and fallback cover images from YouTube URLs, decodes strings that page
 * scripts hand back, and opens a video item's detail page. parseVideoId is the core: findCoverUrl
 * calls it on the source URL first and then on the image URL. The detail launcher only accepts
 * VideoListItem rows. The two parse methods and handleItemClick are plain aliases of unquote,
 * findCoverUrl and openItem.
 */
package miui.globalbrowser.news.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miui.globalbrowser.news.data.ContentItem;
import miui.globalbrowser.news.detail.YtbRecommendDetailActivity;
import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.model.feed.VideoListItem;

/**
 * Helpers for YouTube feed items: video ids and cover images from their URLs, values returned by
 * page scripts, and opening an item's detail page.
 */
public class ChannelIdParser {
    /**
     * A YouTube video id: eleven letters, digits, '-' or '_'.
     */
    private static final Pattern VIDEO_ID_IN_PATH =
            Pattern.compile("(?:youtu\\.be/|/shorts/|/embed/|/v/)([A-Za-z0-9_-]{11})");
    /**
     * Used with matches(), so a v parameter must be exactly eleven such characters: "abcDEF12345"
     * passes, a ten-character value does not.
     */
    private static final Pattern VIDEO_ID = Pattern.compile("[A-Za-z0-9_-]{11}");
    private static final String COVER_URL_FORMAT = "https://i.ytimg.com/vi/%s/hqdefault.jpg";

    private ChannelIdParser() {
    }

    /**
     * The video id of a YouTube video URL, from "watch?v=ID", "youtu.be/ID", "/shorts/ID" or
     * "/embed/ID"; null when there is none.
     */
    public static String parseVideoId(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // The v query parameter is tried first; a value that fails the id pattern falls
            // through to the path forms.
            String v = Uri.parse(url).getQueryParameter("v");
            if (v != null && VIDEO_ID.matcher(v).matches()) {
                return v;
            }
        } catch (UnsupportedOperationException e) {
            // Not a hierarchical URI; try the path forms below.
        }
        // find() looks anywhere in the string, so whatever comes before youtu.be/ or /shorts/ is
        // skipped: "youtu.be/abcDEF12345?t=3" gives abcDEF12345.
        Matcher matcher = VIDEO_ID_IN_PATH.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * A cover image for the video at sourceUrl, built from its video id, for when imageUrl
     * failed to load. Null when no video id is found or imageUrl already is that cover, so a
     * failing cover is not retried forever.
     */
    public static String findCoverUrl(String sourceUrl, String imageUrl) {
        String videoId = parseVideoId(sourceUrl);
        if (videoId == null) {
            // The image URL is only searched when the source URL has no id.
            videoId = parseVideoId(imageUrl);
        }
        if (videoId == null) {
            return null;
        }
        // The id fills the %s of COVER_URL_FORMAT, so abcDEF12345 gives a hqdefault.jpg path under
        // vi/abcDEF12345/.
        String coverUrl = String.format(COVER_URL_FORMAT, videoId);
        return TextUtils.equals(coverUrl, imageUrl) ? null : coverUrl;
    }

    /**
     * The string a page script returned through evaluateJavascript, which arrives JSON-encoded:
     * "\"Name\"" gives Name, with escapes resolved. Text that is not a JSON string is returned
     * as given; null stays null.
     */
    public static String unquote(String value) {
        // Anything shorter than two characters or not wrapped in double quotes is returned
        // unchanged, including a lone quote character.
        if (value == null || value.length() < 2 || value.charAt(0) != '"'
                || value.charAt(value.length() - 1) != '"') {
            return value;
        }
        try {
            return new JSONArray("[" + value + "]").getString(0);
        } catch (JSONException e) {
            // If the JSON is malformed, only the outer quotes are removed and escapes stay as
            // written.
            return value.substring(1, value.length() - 1);
        }
    }

    public static boolean openItem(Activity activity, ListItem item, boolean playVideo, ChannelInfo channel) {
        // Same as the five-argument form, with no from_source extra.
        return openItem(activity, item, playVideo, channel, null);
    }

    /**
     * Opens the detail page of a video item, playing the video when playVideo is set. from names
     * the page it was opened from, for analytics. Returns false, opening nothing, for an item that
     * is not a video or without an activity.
     */
    public static boolean openItem(Activity activity, ListItem item, boolean playVideo,
                                   ChannelInfo channel, String from) {
        if (activity == null || !(item instanceof VideoListItem)) {
            return false;
        }
        VideoListItem videoItem = (VideoListItem) item;
        Intent intent = new Intent(activity, YtbRecommendDetailActivity.class);
        intent.putExtra("media_key", ContentItem.from(videoItem));
        intent.putExtra("play_video", playVideo);
        // The channel link and avatar URL are put even when null.
        intent.putExtra("link_url", videoItem.getChannelLink());
        intent.putExtra("avatar_url", videoItem.getSourceIcon());
        // Without a channel, the base_url, channel_id and search_logo extras are left out
        // entirely.
        if (channel != null) {
            intent.putExtra("base_url", channel.url);
            intent.putExtra("channel_id", channel.id);
            intent.putExtra("search_logo", channel.logo);
        }
        if (from != null) {
            intent.putExtra("from_source", from);
        }
        activity.startActivity(intent);
        return true;
    }

    public static String parse(String sourceUrl, String imageUrl) {
        return findCoverUrl(sourceUrl, imageUrl);
    }

    public static String parse(String value) {
        return unquote(value);
    }

    public static boolean handleItemClick(Activity activity, ListItem item, boolean playVideo, ChannelInfo channel) {
        return openItem(activity, item, playVideo, channel);
    }
}
