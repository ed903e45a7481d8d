/*
 * The base row of the feed lists. Its item type is fixed at construction and picks the adapter
 * layout. The public fields and the click records change as the user interacts. buildValues writes
 * the common columns, and the fillValues hook lets a subclass add its own. NewsItemParser reads
 * the same column names back, so a column renamed in one place must be renamed in the other.
 */
package miui.globalbrowser.news.model.feed;

import android.content.ContentValues;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a news or video feed. Its item type picks the row layout; the channel fields are
 * filled in when the feed binds the items to its channel. Cached rows are kept in the news flow
 * table (see NewsFlowDbHelper), keyed by getChannelKey.
 */
public class ListItem implements MultiItemEntity {

    /**
     * Helpers keyed on the adapter item type. The header, loading, footer and empty constants are
     * BaseQuickAdapter's own, so the feed's own types must use other numbers.
     */
    public static class ItemType {
        /**
         * A YouTube video row.
         */
        public static final int YOUTUBE_VIDEO = 29;

        /**
         * The adapter's header row.
         */
        public static boolean isHeaderType(int type) {
            return type == BaseQuickAdapter.HEADER_VIEW;
        }

        /**
         * The adapter's own rows, loading, footer and empty view, which are not feed content.
         */
        public static boolean isClickIgnoredType(int type) {
            return type == BaseQuickAdapter.LOADING_VIEW || type == BaseQuickAdapter.FOOTER_VIEW
                    || type == BaseQuickAdapter.EMPTY_VIEW;
        }

        /**
         * Feed rows, of which a screen shows many: their pool keeps the most spare views.
         */
        public static boolean needsLargePool(int type) {
            return type == YOUTUBE_VIDEO;
        }

        /**
         * The adapter's own rows, of which a list shows at most one at a time.
         */
        public static boolean needsMediumPool(int type) {
            return isClickIgnoredType(type);
        }
    }

    public static class PlayType {
        /**
         * The play type as reported to analytics: its number as text.
         */
        public static String toName(int playType) {
            // Example: play type 3 is reported as "3".
            return String.valueOf(playType);
        }
    }

    public String url;
    public String title;
    public String channelId;
    public int channelType;
    /**
     * Set once the user has opened the item.
     */
    public boolean clicked;
    /**
     * Set after onFirstClick has run for the item.
     */
    public boolean firstClickHandled;

    private final int itemType;
    /**
     * The three positions use -1 for "not recorded yet".
     */
    private int position = -1;
    private int clickPosition = -1;
    private int firstClickPosition = -1;
    /**
     * Both click methods write this flag, so it holds whatever the latest of the two calls passed.
     */
    private boolean clickedWhileLoading;

    public ListItem(int itemType) {
        this.itemType = itemType;
    }

    @Override
    public int getItemType() {
        return itemType;
    }

    /**
     * The item's index in its channel's list.
     */
    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Records the list position the item was last clicked at, and whether the list was still
     * loading then.
     */
    public void updateClickState(int position, boolean loading) {
        this.clickPosition = position;
        this.clickedWhileLoading = loading;
    }

    /**
     * Records where the item was first clicked; later clicks go to updateClickState only.
     */
    public void onFirstClick(int position, boolean loading) {
        this.firstClickPosition = position;
        this.clickedWhileLoading = loading;
    }

    public static int getChannelType(ChannelInfo channel) {
        // A null channel gives 0.
        return channel != null ? channel.type : 0;
    }

    /**
     * The value of the "channel" column for rows cached for this channel: its id, or "" for none.
     */
    public static String getChannelKey(ChannelInfo channel) {
        return channel != null && channel.id != null ? channel.id : "";
    }

    /**
     * One row of the news flow table per item, in list order, for caching the channel's feed.
     * exposed fills the is_exposed column.
     */
    public static List<ContentValues> buildValues(ChannelInfo channel, List<ListItem> items, boolean exposed) {
        // A null list gives an empty list, never null.
        List<ContentValues> rows = new ArrayList<>();
        if (items == null) {
            return rows;
        }
        String channelKey = getChannelKey(channel);
        // All rows of one call share a single timestamp, in milliseconds since the epoch, stored
        // as text.
        long now = System.currentTimeMillis();
        for (ListItem item : items) {
            if (item == null) {
                // Null entries are skipped, so the result can have fewer rows than the input has
                // items.
                continue;
            }
            ContentValues values = new ContentValues();
            // The type is stored as text; NewsItemParser parses it back with Integer.parseInt.
            values.put("type", String.valueOf(item.itemType));
            values.put("title", item.title);
            values.put("url", item.url);
            // Example: for a channel with id "video-x" every row gets "video-x" here; with a null
            // channel it gets "".
            values.put("channel", channelKey);
            // The channel's id, even when null, takes precedence over the item's own channelId;
            // the item's value is used only when there is no channel.
            values.put("channelId", channel != null ? channel.id : item.channelId);
            values.put("timestamp", String.valueOf(now));
            values.put("is_exposed", exposed ? 1 : 0);
            values.put("is_visited", item.clicked ? 1 : 0);
            // The hook runs after the common columns are filled, so a subclass could overwrite one
            // of them.
            item.fillValues(values);
            rows.add(values);
        }
        return rows;
    }

    /**
     * Adds the columns of a subclass's own fields.
     */
    protected void fillValues(ContentValues values) {
    }
}
