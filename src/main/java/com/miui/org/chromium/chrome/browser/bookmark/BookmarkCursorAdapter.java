/*
 * A CursorAdapter whose selection state is a map keyed by cursor position, shared by bindView, the
 * bulk selection methods and toggleCheckBox. Each change to the selection re-binds the rows and
 * passes that same map to the listener. Entering or leaving selection mode clears it. bindView
 * wires each row's edit button and drag handle to the listener and to the SortableListView given
 * by setListView.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.bookmark.view.SortableListView;

import java.util.HashMap;

/**
 * The rows of a bookmark list (the columns of BookmarkCursorLoader: 0 _id, 1 url, 2 title,
 * 3 favicon, 6 folder, 7 position, 8 parent). In selection mode each row shows a check box, the
 * checked positions are kept, and the listener hears of every change; a row's drag handle starts
 * a drag in the list, and its edit button asks the listener to edit the row.
 */
public class BookmarkCursorAdapter extends CursorAdapter {

    /** Told of the selection and of a row to edit. */
    public interface OnItemActionListener {
        void onSelectionChanged(HashMap<Integer, Object> selectedPositionList);

        void onEditItem(long id, String url, String title, long parentId, int typeFolder);
    }

    /**
     * Only the keys matter, and the values are always Boolean.TRUE. Keys are row positions, not
     * bookmark ids, and the listener receives this same map, not a copy.
     */
    private final HashMap<Integer, Object> selectedItems = new HashMap<Integer, Object>();
    private boolean selectionMode = false;
    private SortableListView listView;
    private OnItemActionListener listener;

    public BookmarkCursorAdapter(Context context, int flags) {
        // Starts with no cursor, so the list shows no rows until a cursor is swapped in.
        super(context, null, flags);
    }

    public void setListView(SortableListView listView) {
        this.listView = listView;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public Cursor getItem(int position) {
        return (Cursor) super.getItem(position);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public boolean isEditMode() {
        // Reads the same flag as isSelectionMode, so the two always agree.
        return selectionMode;
    }

    public void enterSelectionMode() {
        selectionMode = true;
        selectedItems.clear();
        // The listener is told as well, with an empty map.
        notifySelectionChanged();
    }

    public void exitSelectionMode() {
        selectionMode = false;
        selectedItems.clear();
        // This only re-binds the rows; unlike entering, it does not tell the listener that the
        // selection is now empty.
        notifyDataSetChanged();
    }

    public HashMap<Integer, Object> getSelectedItems() {
        return selectedItems;
    }

    public boolean isAllSelected() {
        // An empty list never counts as all selected.
        return getCount() > 0 && selectedItems.size() == getCount();
    }

    public void selectAll() {
        for (int i = 0; i < getCount(); i++) {
            // Positions 0 to getCount()-1 are marked; with 3 rows the keys are 0, 1 and 2.
            selectedItems.put(i, Boolean.TRUE);
        }
        notifySelectionChanged();
    }

    public void deselectAll() {
        selectedItems.clear();
        notifySelectionChanged();
    }

    /** Checks or unchecks the row whose check box this is. */
    public void toggleCheckBox(CheckBox checkBox) {
        // The tag is the row position that bindView set; a box without an Integer tag is ignored.
        if (checkBox == null || !(checkBox.getTag() instanceof Integer)) {
            return;
        }
        int position = (Integer) checkBox.getTag();
        // Membership flips: a checked row is removed and an unchecked one is added, then the
        // listener hears of the change.
        if (selectedItems.containsKey(position)) {
            selectedItems.remove(position);
        } else {
            selectedItems.put(position, Boolean.TRUE);
        }
        notifySelectionChanged();
    }

    private void notifySelectionChanged() {
        // Rows are re-bound first, so the check boxes match the map before the listener reacts.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged(selectedItems);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.bookmark_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Copied into finals on each bind because views are recycled and the cursor moves on; the
        // listeners set below use these copies.
        final int position = cursor.getPosition();
        final long id = cursor.getLong(0);
        final String url = cursor.getString(1);
        final String title = cursor.getString(2);
        final int folder = cursor.getInt(6);
        final long parent = cursor.getLong(8);

        ((TextView) view.findViewById(R.id.title)).setText(title);
        TextView urlView = (TextView) view.findViewById(R.id.url);
        urlView.setText(url);
        // A non-zero folder value marks a folder row, and folder rows hide the URL line.
        urlView.setVisibility(folder != 0 ? View.GONE : View.VISIBLE);

        ImageView icon = (ImageView) view.findViewById(R.id.favicon);
        byte[] favicon = cursor.getBlob(3);
        // A folder always gets the folder icon. Otherwise a non-empty favicon blob is decoded, and
        // without one the default icon shows.
        if (folder != 0) {
            icon.setImageResource(R.drawable.bookmark_folder_icon);
        } else if (favicon != null && favicon.length > 0) {
            icon.setImageBitmap(BitmapFactory.decodeByteArray(favicon, 0, favicon.length));
        } else {
            icon.setImageResource(R.drawable.bookmark_default_favicon);
        }

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        // toggleCheckBox reads this position tag back.
        checkBox.setTag(position);
        checkBox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        checkBox.setChecked(selectedItems.containsKey(position));

        View edit = view.findViewById(R.id.edit_button);
        edit.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // Each bind sets a new listener, replacing the one left over from the view's previous row.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEditItem(id, url, title, parent, folder);
                }
            }
        });

        View dragHandle = view.findViewById(R.id.drag_handle);
        dragHandle.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && listView != null) {
                    listView.startDrag(position);
                }
                // Returning false lets the touch go on to normal handling after the drag has
                // started.
                return false;
            }
        });
    }
}
