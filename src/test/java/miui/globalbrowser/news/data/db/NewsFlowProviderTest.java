/*
 * Exercises the news flow content provider, registered from the manifest, through NewsFlowTracker
 * and VideoListItem.loadCached. Rows go in as ContentValues that ListItem.buildValues makes for a
 * channel. They come back from loadCached as VideoListItem objects for that channel only, in
 * insert order. update and delete report whether any row matched, and a query on a path the
 * provider does not serve throws UnsupportedOperationException.
 */
package miui.globalbrowser.news.data.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.model.feed.VideoListItem;

/**
 * The feed cache in the news flow provider, as the manifest declares it: rows written from feed
 * items read back as the same items, per channel, and the provider's rules on URIs and updates.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsFlowProviderTest {
    private Context context;
    private ChannelInfo channel;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        channel = new ChannelInfo();
        // Every test writes and reads under this channel id; other channels appear only where the
        // filter is being tested.
        channel.id = "video-youtube-web";
    }

    /**
     * Fills every field the cache stores, so the round trip checks each column; the id is built
     * into the url, video id and image url, so rows can be told apart.
     */
    private static VideoListItem video(String id, String title) {
        VideoListItem item = new VideoListItem(ListItem.ItemType.YOUTUBE_VIDEO);
        item.url = "https://site.example/watch?v=" + id;
        item.title = title;
        item.setVideoId(id);
        item.setImageUrl("https://site.example/" + id + ".jpg");
        item.setDescription("Author · 1K views");
        item.setDuration("4:13");
        item.setSourceIcon("https://site.example/a.jpg");
        item.setChannelLink("https://site.example/channel/a");
        item.setLikeType(1);
        return item;
    }

    @Test
    public void keptItemsReadBackPerChannelInOrder() {
        List<ListItem> items = Arrays.asList(video("aaaaaaaaa01", "One"), video("aaaaaaaaa02", "Two"));
        // insertAll reports whether the rows were written; the items' own order is the order they
        // are read back in.
        assertTrue(NewsFlowTracker.insertAll(context, ListItem.buildValues(channel, items, false)));
        ChannelInfo other = new ChannelInfo();
        other.id = "video-youtube-subscribed";
        // A row for a second channel is written so the per-channel filter is tested: "Else" must
        // not appear among the two read back.
        NewsFlowTracker.insertAll(context, ListItem.buildValues(other, Arrays.<ListItem>asList(video("bbbbbbbbb01", "Else")), false));

        List<ListItem> cached = VideoListItem.loadCached(context, channel);
        assertEquals(2, cached.size());
        VideoListItem first = (VideoListItem) cached.get(0);
        assertEquals("One", first.title);
        assertEquals("aaaaaaaaa01", first.getVideoId());
        assertEquals("https://site.example/aaaaaaaaa01.jpg", first.getImageUrl());
        assertEquals("Author · 1K views", first.getDescription());
        assertEquals("4:13", first.getDuration());
        assertEquals("https://site.example/channel/a", first.getChannelLink());
        assertEquals(1, first.getLikeType());
        // channelId is filled from the stored row, so it matches the channel the values were built
        // for.
        assertEquals("video-youtube-web", first.channelId);
        assertEquals("Two", cached.get(1).title);
    }

    @Test
    public void updateAndDeleteTouchOnlyMatchingRows() {
        NewsFlowTracker.insertAll(context, ListItem.buildValues(channel,
                Arrays.<ListItem>asList(video("aaaaaaaaa01", "One"), video("aaaaaaaaa02", "Two")), false));
        ContentValues values = new ContentValues();
        values.put("like_type", 2);
        // The selection matches both channel and url, so only "Two" moves to like_type 2 while
        // "One" keeps the 1 it was written with.
        assertTrue(NewsFlowTracker.update(context, values, "( channel = ?  AND url = ? )",
                new String[]{channel.id, "https://site.example/watch?v=aaaaaaaaa02"}));
        // No row has this url, so update returns false and changes nothing.
        assertFalse(NewsFlowTracker.update(context, values, "url = ?", new String[]{"nothing"}));
        List<ListItem> cached = VideoListItem.loadCached(context, channel);
        assertEquals(1, ((VideoListItem) cached.get(0)).getLikeType());
        assertEquals(2, ((VideoListItem) cached.get(1)).getLikeType());

        // Deleting by channel removes both rows, and loadCached then returns an empty list rather
        // than null.
        assertTrue(NewsFlowTracker.delete(context, "( channel =? )", new String[]{channel.id}));
        assertTrue(VideoListItem.loadCached(context, channel).isEmpty());
    }

    @Test(expected = UnsupportedOperationException.class)
    public void otherPathsAreRefused() {
        // Only the paths the provider serves are accepted; "other" throws
        // UnsupportedOperationException, which the expected attribute requires.
        context.getContentResolver().query(
                Uri.parse("content://com.mi.globalbrowser.mini.newsflow/other"), null, null, null, null);
    }
}
