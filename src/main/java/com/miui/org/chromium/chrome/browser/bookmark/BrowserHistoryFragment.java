/*
 * Shows visited pages as an expandable list with one group per calendar day, newest first. A
 * CursorLoader reads the combined history view sorted by date, and HistoryAdapter copies each load
 * into Day groups of Entry rows, all expanded. Taps and the context menu's open go to the host
 * through UrlOpener. The context menu's delete removes one row through the content resolver, and
 * the options menu asks before clearing all history. The list changes only when the loader
 * delivers a new cursor.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.provider.VisitedUrls;

/**
 * The history page of BookmarkAndHistoryActivity: the visited pages grouped by day, newest first.
 * A tap opens the page through the host; a long press offers open and delete; the options menu
 * clears all history.
 */
public class BrowserHistoryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Id of the one loader this fragment runs in its LoaderManager.
     */
    private static final int LOADER_HISTORY = 300;
    // Columns of the combined view read here.
    private static final String[] PROJECTION = {
            "_id", "url", "title", "date", "favicon", "bookmark"
    };

    private boolean forceTouch = false;
    private ExpandableListView listView;
    private View emptyView;
    /**
     * Made once per fragment, so it outlives a rebuilt view and is set on each new list.
     */
    private final HistoryAdapter adapter = new HistoryAdapter();
    /**
     * Null until the options menu is built; onLoadFinished checks for that.
     */
    private MenuItem clearItem;

    public void setForceTouch(boolean forceTouch) {
        this.forceTouch = forceTouch;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the clear item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_history, container, false);
        listView = (ExpandableListView) root.findViewById(R.id.history_list);
        emptyView = root.findViewById(R.id.history_empty_view);
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                openUrl(adapter.getChild(groupPosition, childPosition).url);
                return true;
            }
        });
        // Long presses on the list go to onCreateContextMenu below.
        registerForContextMenu(listView);
        // restartLoader drops any loader already kept under this id, so every new view starts a
        // fresh query rather than taking a cached result.
        getLoaderManager().restartLoader(LOADER_HISTORY, null, this);
        return root;
    }

    private void openUrl(String url) {
        // If the host does not implement UrlOpener, the tap does nothing and no analytics event is
        // sent.
        if (getActivity() instanceof UrlOpener) {
            Analytics.trackWithParam("click_history", "position", "item");
            ((UrlOpener) getActivity()).openUrl(url);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Rows never visited are left out, and setEntries needs the newest-first order to cut the
        // rows into days.
        return new CursorLoader(getActivity(), VisitedUrls.Combined.URI, PROJECTION,
                "visits > 0", null, "date DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.setEntries(cursor);
        // Every day starts expanded on each load, so groups the user collapsed open again.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            listView.expandGroup(i);
        }
        // The empty view replaces the list when no rows came back, and the clear item is disabled
        // to match.
        boolean empty = adapter.getGroupCount() == 0;
        emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
        listView.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (clearItem != null) {
            clearItem.setEnabled(!empty);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Entries are copies, so clearing the groups is all that is needed to let the old cursor
        // go.
        adapter.setEntries(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        clearItem = menu.add(Menu.NONE, R.id.history_clear_all, Menu.NONE, R.string.clear_history);
        // Enabled from the data loaded so far; later loads update it through clearItem.
        clearItem.setEnabled(adapter.getGroupCount() > 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.history_clear_all) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.clear_history_confirm)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // BrowserPreferences does the clearing; this list refreshes only when
                            // its loader hears of the change.
                            BrowserPreferences.getInstance().clearHistory();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Menus for other views or list types get no items.
        if (!(menuInfo instanceof ExpandableListView.ExpandableListContextMenuInfo)) {
            return;
        }
        long packed = ((ExpandableListView.ExpandableListContextMenuInfo) menuInfo).packedPosition;
        // A long press on a day header shows no menu.
        if (ExpandableListView.getPackedPositionType(packed)
                != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
            return;
        }
        Entry entry = adapter.getChild(ExpandableListView.getPackedPositionGroup(packed),
                ExpandableListView.getPackedPositionChild(packed));
        // Rows without a title show their URL as the header.
        menu.setHeaderTitle(entry.title != null ? entry.title : entry.url);
        menu.add(Menu.NONE, R.id.history_open, Menu.NONE, R.string.history_open);
        menu.add(Menu.NONE, R.id.history_delete, Menu.NONE, R.string.history_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Returning false lets other fragments or the activity handle the item.
        if (!(item.getMenuInfo() instanceof ExpandableListView.ExpandableListContextMenuInfo)) {
            return false;
        }
        long packed = ((ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo()).packedPosition;
        Entry entry = adapter.getChild(ExpandableListView.getPackedPositionGroup(packed),
                ExpandableListView.getPackedPositionChild(packed));
        if (item.getItemId() == R.id.history_open) {
            openUrl(entry.url);
            return true;
        } else if (item.getItemId() == R.id.history_delete) {
            // Deletes the one history row by id; the row stays on screen until the loader delivers
            // a new cursor.
            getActivity().getContentResolver().delete(
                    ContentUris.withAppendedId(VisitedUrls.History.URI, entry.id), null, null);
            return true;
        }
        return false;
    }

    /**
     * One history row copied out of the cursor, so views never read the cursor directly.
     */
    private static final class Entry {
        long id;
        String url;
        String title;
        long date;
        byte[] favicon;
        boolean bookmarked;
    }

    /**
     * One group: its header text and its rows, newest first.
     */
    private static final class Day {
        String label;
        final List<Entry> entries = new ArrayList<>();
    }

    /** The history rows, one group per day. */
    private class HistoryAdapter extends BaseExpandableListAdapter {
        private final List<Day> days = new ArrayList<>();

        /**
         * Rebuilds the groups from the cursor; a null cursor leaves no groups. Take rows at 15:00
         * and 09:00 today and 22:00 yesterday. The first row opens a group starting at today's
         * midnight, the second is not earlier than that and joins it, and the third is earlier and
         * opens a yesterday group.
         */
        void setEntries(Cursor cursor) {
            days.clear();
            if (cursor != null) {
                Day day = null;
                long dayStart = Long.MAX_VALUE;
                // The cursor may have been read before, so it is rewound to before its first row.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    Entry entry = new Entry();
                    entry.id = cursor.getLong(0);
                    entry.url = cursor.getString(1);
                    entry.title = cursor.getString(2);
                    entry.date = cursor.getLong(3);
                    entry.favicon = cursor.getBlob(4);
                    entry.bookmarked = cursor.getInt(5) != 0;
                    // Correct only because rows come newest first: a row earlier than the current
                    // group's midnight must belong to an earlier day.
                    if (day == null || entry.date < dayStart) {
                        dayStart = startOfDay(entry.date);
                        day = new Day();
                        day.label = dayLabel(dayStart);
                        days.add(day);
                    }
                    day.entries.add(entry);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Midnight of the given time in the default time zone, e.g. 14:30 on some day becomes
         * 00:00:00.000 of that day.
         */
        private long startOfDay(long time) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTimeInMillis();
        }

        private String dayLabel(long dayStart) {
            long today = startOfDay(System.currentTimeMillis());
            if (dayStart == today) {
                return getString(R.string.history_today);
            }
            // today - 1 is the last millisecond of yesterday, so startOfDay of it is yesterday's
            // midnight.
            if (dayStart == startOfDay(today - 1)) {
                return getString(R.string.history_yesterday);
            }
            // Older days show their date with the year.
            return DateUtils.formatDateTime(getActivity(), dayStart,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);
        }

        @Override
        public int getGroupCount() {
            return days.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return days.get(groupPosition).entries.size();
        }

        @Override
        public Day getGroup(int groupPosition) {
            return days.get(groupPosition);
        }

        @Override
        public Entry getChild(int groupPosition, int childPosition) {
            return days.get(groupPosition).entries.get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are positions and child ids are history row ids; neither is declared
            // stable.
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return getChild(groupPosition, childPosition).id;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Reuses the recycled header when it is one, otherwise inflates a new one.
            HistoryGroupItem item = convertView instanceof HistoryGroupItem
                    ? (HistoryGroupItem) convertView : new HistoryGroupItem(getActivity());
            item.setGroupPosition(groupPosition);
            ((TextView) item.findViewById(R.id.group_title)).setText(getGroup(groupPosition).label);
            // The indicator's selected state shows whether the group is open.
            item.findViewById(R.id.group_indicator).setSelected(isExpanded);
            return item;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            // Reuses a recycled row when it is one; a new row is built with true, so the star can
            // show for bookmarked pages.
            HistoryItem item = convertView instanceof HistoryItem
                    ? (HistoryItem) convertView : new HistoryItem(getActivity(), true);
            Entry entry = getChild(groupPosition, childPosition);
            item.setId(entry.id);
            item.setDate(entry.date);
            item.setTitle(entry.title != null ? entry.title : entry.url);
            item.setUrl(entry.url);
            // An empty or missing blob gives no bitmap, and the item then falls back to its
            // default icon if it has one.
            item.setFavicon(entry.favicon != null && entry.favicon.length > 0
                    ? BitmapFactory.decodeByteArray(entry.favicon, 0, entry.favicon.length) : null);
            item.setBookmarked(entry.bookmarked);
            return item;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
