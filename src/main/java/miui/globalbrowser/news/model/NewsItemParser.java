/*
 * Turns a cursor row into a ListItem or a VideoListItem, reading columns by name. A missing or
 * null column gives null or 0 instead of an exception.
 */
package miui.globalbrowser.news.model;

import android.database.Cursor;
import android.text.TextUtils;

import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.model.feed.VideoListItem;

/**
 * Reads the feed items back from rows of the news flow table, as ListItem.buildValues wrote them.
 */
public class NewsItemParser {
    /**
     * The item of the cursor's current row; null for a row without a type.
     */
    public ListItem parse(Cursor cursor) {
        // The cursor must already be positioned on a row; parse reads the current row and does not
        // move the cursor.
        String typeText = getString(cursor, "type");
        if (TextUtils.isEmpty(typeText)) {
            return null;
        }
        int type;
        try {
            // buildValues stores the type as text, so it is parsed back here; "29" gives
            // YOUTUBE_VIDEO, and a non-numeric value yields null like a missing one.
            type = Integer.parseInt(typeText);
        } catch (NumberFormatException e) {
            return null;
        }
        ListItem item;
        if (type == ListItem.ItemType.YOUTUBE_VIDEO) {
            // Only the video type reads the extra columns. Any other number becomes a plain
            // ListItem with the common fields set.
            VideoListItem video = new VideoListItem(type);
            video.setVideoId(getString(cursor, "content_id"));
            video.setImageUrl(getString(cursor, "imgs"));
            video.setDescription(getString(cursor, "extra"));
            video.setDuration(getString(cursor, "duration_text"));
            video.setSourceIcon(getString(cursor, "sourceIcon"));
            video.setChannelLink(getString(cursor, "channel_link"));
            video.setLikeType(getInt(cursor, "like_type"));
            item = video;
        } else {
            item = new ListItem(type);
        }
        item.title = getString(cursor, "title");
        item.url = getString(cursor, "url");
        item.channelId = getString(cursor, "channelId");
        // Missing or null reads as 0 and so as false; only 1 means visited.
        item.clicked = getInt(cursor, "is_visited") == 1;
        return item;
    }

    private static String getString(Cursor cursor, String column) {
        // getColumnIndex returns -1 for a column the query did not select, and that case is
        // handled like a null value.
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private static int getInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }
}
