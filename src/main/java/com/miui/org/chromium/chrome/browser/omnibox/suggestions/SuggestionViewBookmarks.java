/*
 * A ListView of every bookmark that is not a folder, two lines per row with the title over the
 * url, backed by a cursor from the bookmarks content provider. The query runs once, in the
 * constructor and on the calling thread. A click reads the url column of the clicked row and
 * passes it to the listener set with setOnBookmarksItemClickListener.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import miui.globalbrowser.common_business.constants.BrowserContract;

/**
 * The bookmarks page of the websites-and-bookmarks row: the bookmarks (not folders), a click
 * opens one.
 */
public class SuggestionViewBookmarks extends ListView {
    /**
     * Null until set; clicks made before then do nothing.
     */
    private BookmarksItemClickListener listener;

    public interface BookmarksItemClickListener {
        void onBookmarksItemClick(String url);
    }

    public SuggestionViewBookmarks(Context context) {
        super(context);
        Cursor cursor = null;
        try {
            // Column order matters: url is column 2, which the click handler reads, and
            // CursorAdapter needs the _id column.
            cursor = context.getContentResolver().query(BrowserContract.BookmarksContract.uri,
                    new String[]{"_id", "title", "url"}, "folder = 0", null, null);
        } catch (RuntimeException e) {
            // no bookmarks provider: an empty page
        }
        // The page stays with the list (the factory keeps it): it follows the bookmarks as they change.
        setAdapter(new SimpleCursorAdapter(context, android.R.layout.simple_list_item_2, cursor,
                new String[]{"title", "url"}, new int[]{android.R.id.text1, android.R.id.text2},
                CursorAdapter.FLAG_AUTO_REQUERY));
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With a cursor adapter the item is the cursor itself, already moved to that row.
                Cursor c = (Cursor) parent.getItemAtPosition(position);
                if (listener != null && c != null) {
                    listener.onBookmarksItemClick(c.getString(2));
                }
            }
        });
    }

    public void setOnBookmarksItemClickListener(BookmarksItemClickListener listener) {
        this.listener = listener;
    }
}
