/*
 * Shows bookmarks in a reorderable list fed by a cursor loader, and handles per-row context menus,
 * multi-select deletion, folder creation and renaming, and drag-to-reorder. setup() must run first
 * to supply the list view, root view and uri and to create the main-thread handler. onLoadFinished
 * then creates or refreshes the shared adapter, which most other methods read. Selection mode is
 * driven by ActionModeCallback and the adapter together: startActionMode enters both,
 * endActionMode leaves both, and onSelectionChanged keeps the title, the select-all button and the
 * delete item in step through noSelection. Folder writes and reordering run in AsyncTasks that
 * hold only weak references to the fragment.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.bookmark.view.SortableListView;
import com.miui.org.chromium.chrome.browser.external.BookmarkDatabase;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.provider.VisitedUrls;
import miui.support.app.BaseActivity;
import miui.support.app.EditActionMode;

/**
 * Fragment that contains a reordarable ListView for displaying all the bookmarks.
 */
public class BaseBookmarkFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SortableListView.DropListener, BookmarkCursorAdapter.OnItemActionListener {

    /**
     * Supplied by setup(); on the first load result it is handed to the new adapter and gets the
     * adapter set on it.
     */
    private SortableListView listView;
    private View rootView;
    /**
     * Content uri given only to the loader with id 2000, so setup() must run before that loader is
     * created.
     */
    private Uri uri;
    /**
     * Null until the first onLoadFinished, which builds it; later loads only swap its cursor.
     * deleteSelected, hasData, isInSelectionMode and onDrop check for null, while the context-menu
     * and action-mode paths assume a load has already happened.
     */
    public BookmarkCursorAdapter adapter;

    /**
     * Bound to the main looper in setup(); showNameDialog uses it to delay the soft keyboard, so
     * the name dialog needs setup() to have run first.
     */
    private Handler handler;

    /**
     * The name dialog most recently built by showNameDialog; the negative button and the create
     * and rename tasks dismiss whatever this field points to when they run.
     */
    private miui.support.app.AlertDialog dialog;

    /**
     * Empty hook here; onContextItemSelected calls it with the selected row's url (column 1), so a
     * subclass can override it.
     */
    public void onBookmarkRenamed(String newName) {
    }

    /**
     * Created on the first startActionMode and reused for every later action mode.
     */
    public ActionModeCallback actionModeCallback;

    /**
     * Built over the action-mode menu in onCreateActionMode; until then onSelectionChanged returns
     * early, so selection changes made before any action mode has been created leave noSelection
     * untouched.
     */
    private EditActionMode editActionMode = null;

    /**
     * True while zero rows are selected; written by onSelectionChanged and read by both menu
     * callbacks to enable or disable the delete item.
     */
    public boolean noSelection = true;

    /**
     * Defines the callbacks that are invoked when a contextual mode of this widget is to be
     * displayed. Callback methods can inspect the current contents of the selection and have the
     * option to hide or show contextual affordances.
     */
    private class ActionModeCallback implements ActionMode.Callback {
        /**
         * Saved in onCreateActionMode so endActionMode and onSelectionChanged can finish, retitle
         * or invalidate the mode from outside this callback.
         */
        public ActionMode actionMode;
        public Context context;

        public ActionModeCallback(Context context) {
            this.context = context;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;
            // The title used when nothing is selected; it is applied only when the string is
            // non-empty.
            String title = getSelectionTitle();
            if (!TextUtils.isEmpty(title)) {
                mode.setTitle(title);
            }
            android.view.MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(2131558400, menu);
            // button1 is the cancel button; button2 starts with the same label that
            // onActionItemClicked and onSelectionChanged use for the not-all-selected state.
            editActionMode = new EditActionMode(menu);
            if (editActionMode != null) {
                editActionMode.setButton(android.R.id.button1, android.R.string.cancel);
                editActionMode.setButton(android.R.id.button2, 2131820658);
            }
            // The delete item is enabled only when at least one row is selected.
            menu.findItem(2131296546).setEnabled(!noSelection);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Runs again each time onSelectionChanged invalidates the mode, so the delete item's
            // enabled state follows noSelection as the selection grows or shrinks.
            menu.findItem(2131296546).setEnabled(!noSelection);
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete removes the selected rows and then leaves selection mode. button1 only
            // leaves. button2 toggles between selecting and deselecting every row and swaps its
            // own label to match the new state.
            switch (item.getItemId()) {
                case 2131296546: {
                    deleteSelected();
                    endActionMode();
                    break;
                }
                case android.R.id.button1: {
                    endActionMode();
                    break;
                }
                case android.R.id.button2: {
                    if (adapter.isAllSelected()) {
                        adapter.deselectAll();
                        editActionMode.setButton(android.R.id.button2, 2131820658);
                    } else {
                        adapter.selectAll();
                        editActionMode.setButton(android.R.id.button2, 2131820659);
                    }
                    break;
                }
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        /**
         * Each row is deleted through BookmarkDatabase.deleteBookmark with its url (column 1) and
         * id (column 0). When every row is selected, the whole cursor is walked. Otherwise only
         * the selected positions are read.
         */
        public void deleteSelected() {
            if (adapter == null) {
                return;
            }

            if (adapter.isAllSelected()) {
                Cursor cursor = adapter.getCursor();
                // Resets to before the first row so that moveToNext visits row 0 first, wherever
                // the adapter last left the cursor.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {

                    long id = cursor.getLong(0);
                    boolean isFolder = cursor.getInt(6) != 0;
                    BookmarkDatabase.deleteBookmark(context, context.getContentResolver(),
                            cursor.getString(1), id);
                }
            } else {
                // The keys of the selection map are list positions, which adapter.getItem turns
                // into a cursor moved to that row.
                for (Integer index : adapter.getSelectedItems().keySet()) {
                    Cursor cursor = adapter.getItem(index);
                    try {
                        long id = cursor.getLong(0);
                        boolean isFolder = cursor.getInt(6) != 0;
                        BookmarkDatabase.deleteBookmark(context, context.getContentResolver(),
                                cursor.getString(1), id);
                    } catch (CursorIndexOutOfBoundsException e) {
                    }
                }
            }
        }

        /**
         * The same string onSelectionChanged shows when the selection size is zero.
         */
        protected final String getSelectionTitle() {
            return getResources().getString(2131820775);
        }
    }

    /**
     * Mirrors adapter.isEmpty() after every load; updateMenuState enables menuItem only while this
     * is false.
     */
    private boolean empty = false;

    /**
     * Optional item set by a subclass; while it is null, updateMenuState does nothing.
     */
    protected MenuItem menuItem;

    /**
     * Chooses between two icon and text-colour resources in updateEmptyView.
     */
    private boolean nightMode = false;

    /**
     * Both loaders are built the same way; id 2000 additionally gets the uri from setup(). Any
     * other id throws.
     */
    @Override
    public Loader<Cursor> onCreateLoader(
            int id, Bundle args) {
        // 100: default bookmark list, 2000: list for the uri passed to setup()
        if (id == 100) {
            return new BookmarkCursorLoader(getActivity(), null, null);
        } else if (id == 2000) {
            BookmarkCursorLoader loader = new BookmarkCursorLoader(getActivity(), null, null);
            loader.setUri(uri);
            return loader;
        }
        throw new UnsupportedOperationException("Unknown loader id " + id);
    }

    /**
     * Updates the adapter and checks if there's data and then updates the menu state.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader,
            Cursor cursor) {
        // The first result builds and attaches the adapter and registers this fragment for
        // onSelectionChanged and onEditItem. Later results only swap the cursor, which keeps the
        // selection state held by the adapter.
        if (adapter != null) {
            adapter.changeCursor(cursor);
        } else {
            adapter = new BookmarkCursorAdapter(getActivity(), 2);
            adapter.setListView(listView);
            adapter.setOnItemActionListener(BaseBookmarkFragment.this);
            adapter.changeCursor(cursor);
            listView.setAdapter(adapter);
        }
        // Recomputed on every load, so the menu item is re-enabled once rows reappear.
        if (adapter.isEmpty()) {
            empty = true;
        } else {
            empty = false;
        }
        updateMenuState();
        // Only the default list (id 100) updates the empty view; results for loader 2000 leave it
        // as it was.
        if (loader.getId() == 100) {
            updateEmptyView();
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // Only list rows get a menu, and none is shown while selection mode is active.
        if (!(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
            return;
        }
        if (adapter.isSelectionMode()) {
            return;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        // Column 6 is the folder flag; folders and plain bookmarks make different menu groups
        // visible.
        boolean isFolder = adapter.getItem(position).getInt(6) != 0;
        getActivity().getMenuInflater().inflate(2131558402, menu);

        if (isFolder) {
            menu.setGroupVisible(2131296416, true);
            boolean isReadingList =
                    TextUtils
                            .equals((adapter).getItem(position).getString(2),
                                    "_readinglist_in_database_");
            if (isReadingList) {
                menu.setGroupVisible(2131296416, true);
            }
        } else {
            menu.setGroupVisible(2131296419, true);
            // Plain bookmarks show their group with this one item hidden.
            menu.findItem(2131297005).setVisible(false);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ContextMenu.ContextMenuInfo info = item.getMenuInfo();
        if (!(info instanceof AdapterView.AdapterContextMenuInfo)) {
            return false;
        }
        int position = ((AdapterView.AdapterContextMenuInfo) info).position;
        // Cursor columns: 0 id, 1 url, 2 title, 6 folder flag, 8 parent id.
        Cursor cursor = adapter.getItem(position);
        String url = cursor.getString(1);
        String title = cursor.getString(2);
        long id = cursor.getLong(0);
        // createNewTab holds the folder flag from column 6. openBookmark treats it as isFolder,
        // and a folder is opened by its title rather than its url.
        boolean createNewTab = cursor.getInt(6) != 0;
        long parent = cursor.getLong(8);
        // Item ids that do not match any case still return true, so the selection counts as
        // handled.
        switch (item.getItemId()) {
            case 2131296547:
                openBookmark(id, createNewTab, createNewTab ? title : url);
                break;

            case 2131296614:
                openEditBookmark(id, url, title, parent);
                break;

            case 2131297005:
                onBookmarkRenamed(url);
                break;
            case 2131296530:
                copyToClipboard(url);
                break;
            case 2131297070:
                showRenameDialog(title);
                break;
        }
        return true;
    }

    /**
     * Copies the text through ClipboardManager.setText and confirms with a short toast.
     */
    public void copyToClipboard(CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
                Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
        SafeToast.makeText(getActivity(), 2131821566, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the empty view when the adapter has no data, otherwise hides it.
     */
    void updateEmptyView() {
        // With no cursor yet, the views are left untouched, so the empty state is never shown
        // before a load has delivered data.
        if (adapter.getCursor() == null) {
            return;
        }
        LinearLayout emptyLayout = (LinearLayout) rootView.findViewById(2131296987);
        ImageView emptyIcon = (ImageView) rootView.findViewById(R.id.icon);
        TextView emptyText = (TextView) rootView.findViewById(android.R.id.empty);
        // An empty adapter hides the list container and shows the icon and message chosen by
        // nightMode; otherwise the list is shown and the empty layout is hidden.
        if (adapter.isEmpty()) {
            rootView.findViewById(2131296421).setVisibility(View.GONE);
            emptyIcon.setImageResource(nightMode ? 2131231846
                    : 2131231845);
            emptyText.setTextColor(
                    getResources().getColor(
                            nightMode ? 2131100420
                                    : 2131100419));
            emptyText.setText(2131820939);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(2131296421).setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Open add bookmark Activity.
     */
    public void openAddBookmark() {
        // Sets only the only_show_bookmark_part flag, without the bookmark_id, url, title and
        // group extras that openEditBookmark adds.
        Intent intent = new Intent(getActivity(), AddQuickLinkOrBookmarkActivity.class);
        intent.putExtra("only_show_bookmark_part", true);
        startActivity(intent);
    }

    /**
     * Open edit bookmark Activity.
     *
     * @param id ID of the edit item.
     * @param url Link address of the folder.
     * @param title Title of the edit item.
     */
    public void openEditBookmark(long id, String url, String title, long parent) {
        // The parent passed by onContextItemSelected is cursor column 8, and it travels as
        // bookmark_group_id.
        Intent intent = new Intent(getActivity(), AddQuickLinkOrBookmarkActivity.class);
        intent.putExtra("only_show_bookmark_part", true);
        intent.putExtra("bookmark_id", id);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("bookmark_group_id", parent);
        startActivity(intent);
    }

    /**
     * Start action mode. When select more items, this is invoked.
     */
    public void startActionMode() {
        // The host activity must be a BaseActivity, and a load must already have created the
        // adapter, or this fails.
        if (actionModeCallback == null) {
            actionModeCallback = new ActionModeCallback(getActivity());
        }
        ((BaseActivity) getActivity()).startSupportActionMode(actionModeCallback);
        adapter.enterSelectionMode();
    }

    /**
     * Exit action mode. When cancel select items, this is invoked.
     */
    public void endActionMode() {
        // The adapter leaves selection mode first; the action mode is finished only if one has
        // been created.
        adapter.exitSelectionMode();
        if (actionModeCallback != null && actionModeCallback.actionMode != null) {
            actionModeCallback.actionMode.finish();
        }
    }

    public String getTitleText() {
        // Returns null when the host is not a BaseActivity or has no action bar.
        if (!(getActivity() instanceof BaseActivity)) {
            return null;
        }
        ActionBar actionBar =
                ((BaseActivity) getActivity()).getSupportActionBar();
        if (actionBar == null) {
            return null;
        }
        final CharSequence charSequence = actionBar.getTitle();
        return charSequence != null ? charSequence.toString() : null;
    }

    /**
     * Reset adapter and uri for listview.
     *
     * @param list SortableListView to be shown.
     * @param uri Uri used by the loader with id 2000.
     */
    public void setup(SortableListView list, View root, Uri uri) {
        // Must run before the loaders are created and before any dialog is shown, since uri and
        // handler are read there.
        listView = list;
        rootView = root;
        this.uri = uri;

        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * @return Whether the adapter has data.
     */
    protected boolean hasData() {
        return (adapter != null && !adapter.isEmpty());
    }

    /**
     * Check if it is in selection mode. Not only check if actionMode is started.
     *
     * @return Whether it is in action mode.
     */
    public boolean isInSelectionMode() {
        // Before the first load there is no adapter, so this reports false.
        if (adapter != null) {
            return adapter.isSelectionMode();
        }
        return false;
    }

    /**
     * Show dialog for new folder input.
     */
    public void showNewFolderDialog() {
        showNameDialog(null);
    }

    public void showRenameDialog(String text) {
        showNameDialog(text);
    }

    /**
     * Show dialog for inputing folder name.
     *
     * @param folderName Current folder name when renaming, null when creating a folder.
     */
    private void showNameDialog(final String folderName) {
        LayoutInflater factoryInflater = (LayoutInflater) getActivity()
                .getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout wrapper = (LinearLayout) factoryInflater.inflate(
                2131492914, null, false);

        final EditText titleEdit = (EditText) wrapper.findViewById(2131296395);

        // An empty folderName counts the same as null, so the dialog creates a folder instead of
        // renaming one.
        final boolean isCreate = TextUtils.isEmpty(folderName);
        if (!isCreate) {
            // Means it is rename
            titleEdit.setText(folderName);
            titleEdit.setSelection(folderName.length());
        }
        miui.support.app.AlertDialog.Builder builder = new miui.support.app.AlertDialog.Builder(getActivity());
        builder.setTitle(isCreate ? 2131821152 : 2131820666);
        builder.setView(wrapper);

        // No listener is given here; the real one is attached to the button after show(), so the
        // dialog stays open when validation fails.
        builder.setPositiveButton(2131820799, null);
        builder.setNegativeButton(2131820778, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                titleEdit.clearFocus();
                dialog.dismiss();
            }
        });
        builder.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The keyboard is requested 100 ms after the dialog appears, through the
                // main-thread handler.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        InputMethodManager inputManager = (InputMethodManager)
                                GlobalContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(titleEdit, 0);
                    }
                }, 100);
            }
        });
        dialog = builder.create();

        dialog.show();
        // -1 is DialogInterface.BUTTON_POSITIVE. Replacing its click listener stops the dialog
        // from closing on its own; it is dismissed later by the create or rename task.
        dialog.getButton(-1).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Checks run in order: empty after trim, same as the old name, then a
                        // folder with that title already under parent 1. For example, renaming
                        // "Work" to " Work " trims to "Work", equals folderName, and is rejected.
                        String newName = titleEdit.getText().toString().trim();
                        if (TextUtils.isEmpty(newName)) {
                            titleEdit.setError(getResources().getText(
                                    2131820661));
                            return;
                        }
                        if (newName.equals(folderName)) {
                            titleEdit.setError(getResources().getText(
                                    2131821453));
                            return;
                        }

                        boolean isFolder = true;
                        final long DEFAULT_PARENT_ID = 1;
                        // Looks for a folder with this title under parent id 1, the same parent
                        // that createFolder writes.
                        if (BookmarkDatabase.bookmarkExists(
                                getActivity(),
                                newName, null /* url */, DEFAULT_PARENT_ID, isFolder,
                                0L)) {
                            titleEdit.setError(getResources().getText(
                                    2131821453));
                            return;
                        }

                        if (isCreate) {
                            new CreateFolderTask(
                                    BaseBookmarkFragment.this,
                                    newName).execute();
                        } else {
                            new RenameTask(folderName, newName, BaseBookmarkFragment.this).execute();
                        }
                    }
                });
    }

    /**
     * Add a folder. Because it involves IO, it is put in the
     * AsyncTask.
     */
    private static class CreateFolderTask extends AsyncTask<Void, Void, Void> {
        /**
         * The weak reference lets the fragment be collected while the task runs. If it is gone,
         * the insert is skipped and the dialog is not dismissed.
         */
        private final WeakReference<BaseBookmarkFragment> fragmentRef;
        private String folderName;

        private CreateFolderTask(BaseBookmarkFragment fragment, String folder) {
            fragmentRef = new WeakReference<BaseBookmarkFragment>(fragment);
            folderName = folder;
        }

        @Override
        protected Void doInBackground(Void... params) {
            BaseBookmarkFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.createFolder(folderName);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            BaseBookmarkFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Runs on the main thread after the insert, closing the dialog whose positive
                // button started the task.
                fragment.dialog.dismiss();
            }
        }
    }

    /**
     * Rename a folder. Because it involves IO, it is put in the
     * AsyncTask.
     */
    private static class RenameTask extends AsyncTask<Void, Void, Void> {

        private String oldTitle;
        private String newTitle;
        /**
         * Weak for the same reason as in CreateFolderTask: a collected fragment means no rename
         * and no dismissal.
         */
        private final WeakReference<BaseBookmarkFragment> fragmentRef;

        public RenameTask(String oldTitle, String newTitle, BaseBookmarkFragment fragment) {
            super();
            this.oldTitle = oldTitle;
            this.newTitle = newTitle;
            fragmentRef = new WeakReference<BaseBookmarkFragment>(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            BaseBookmarkFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.renameBookmark(oldTitle, newTitle);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            BaseBookmarkFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.dialog.dismiss();
                // Besides closing the dialog, this puts the new name in the action bar title.
                fragment.setActionBarTitle(newTitle);
            }
        }
    }

    /**
     * Create a folder in the database.
     *
     * @param folderName Folder to be created.
     */
    private void createFolder(String folderName) {
        // The new row is a folder (folder=1) under parent 1. Its url column holds the current date
        // formatted with the pattern yyyy-MM-dd.
        ContentValues values = new ContentValues();
        final long DEFAULT_PARENT_ID = 1;
        values.put("title", folderName);
        values.put("folder", 1);
        values.put("parent", DEFAULT_PARENT_ID);
        values.put("url",
                new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        getActivity().getContentResolver()
                .insert(VisitedUrls.Shortcuts.URI, values);
    }

    /**
     * Rename a bookmark or a folder.
     *
     * @param newTitle New name of the folder, can be the same as oldName
     */
    private void renameBookmark(String oldTitle, String newTitle) {
        // The selection matches on title alone, so every row whose title equals oldTitle gets
        // newTitle, whatever its parent or type.
        ContentValues values = new ContentValues();
        values.put("title", newTitle);
        getActivity()
                .getContentResolver()
                .update(VisitedUrls.Shortcuts.URI, values,
                        "title = ? ", new String[] {
                            oldTitle
                });
    }

    /**
     * Reorder a bookmark. Because it involves IO, it is put in the
     * AsyncTask.
     */
    private static class ReorderTask extends AsyncTask<Integer, Void, Void> {

        /**
         * Set directly by reorderBookmarks before execute(). doInBackground applies these
         * operations and throws unless exactly two Integer params are passed.
         */
        private final WeakReference<BaseBookmarkFragment> fragmentRef;
        private ArrayList<ContentProviderOperation> updates;

        private ReorderTask(BaseBookmarkFragment fragment) {
            fragmentRef = new WeakReference<BaseBookmarkFragment>(fragment);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            if (params.length != 2) {
                throw new IllegalArgumentException("Must provice 2 Integer params!");
            }
            BaseBookmarkFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.applyReorder(updates);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            BaseBookmarkFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Refreshes the list on the main thread after the batch has run.
                fragment.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reorder a bookmark or a folder.
     *
     * @param to New position index.
     */
    private void reorderBookmarks(final int from, final int to) {
        // Rotates the position values of the rows between from and to. With from=2 and to=5, up is
        // true, count is 4, and rows 2..5 give ids i0..i3 and orders o0..o3. i0 gets o3, i1 gets
        // o0, i2 gets o1 and i3 gets o2, so the dragged row takes the target's slot and the rows
        // between shift by one. With from=5 and to=2, the cursor is walked backwards and the same
        // rotation applies.
        if (from == to) {
            // No move: only redraw, so the dragged view snaps back into place.
            adapter.notifyDataSetChanged();
            return;
        }

        int dis = Math.abs(from - to); // get the distance of two position
        int count = dis + 1;
        // up is true when from is less than to, meaning the cursor is walked forward from the
        // dragged row.
        boolean up = (from > to) ? false : true;
        long[] ids = new long[count];
        long[] orders = new long[count];
        int first = from;

        Cursor cursor = adapter.getCursor();

        // get ids (column 0) and orders (column 7)
        for (int i = 0; i < count; i++) {
            cursor.moveToPosition(first);
            ids[i] = cursor.getLong(0);
            orders[i] = cursor.getLong(7);
            if (up) {
                first++;
            } else {
                first--;
            }
        }

        // update order
        ArrayList<ContentProviderOperation> updates =
                new ArrayList<ContentProviderOperation>();
        // values is cleared before each reuse, so each operation sets only position.
        ContentValues values = new ContentValues();
        values.put("position", orders[count - 1]);
        updates.add(ContentProviderOperation.newUpdate(
                ContentUris.withAppendedId(VisitedUrls.Shortcuts.URI, ids[0]))
                .withValues(values).build());
        for (int i = 1; i < count; i++) {
            values.clear();
            values.put("position", orders[i - 1]);
            updates.add(ContentProviderOperation.newUpdate(
                    ContentUris.withAppendedId(VisitedUrls.Shortcuts.URI, ids[i]))
                    .withValues(values).build());
        }
        ReorderTask task = new ReorderTask(this);
        task.updates = updates;
        task.execute(from, to);
    }

    /**
     * Applies all updates in one batch against a fixed provider authority. RemoteException and
     * OperationApplicationException are printed and swallowed, so the task still refreshes the
     * list.
     */
    private void applyReorder(ArrayList<ContentProviderOperation> updates) {
        ContentResolver resolver = getActivity().getContentResolver();
        try {
            resolver.applyBatch("com.miui.browser.mini", updates);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Enables the menu item when the list has data, disables it otherwise.
     */
    public void updateMenuState() {
        if (menuItem != null) {
            menuItem.setEnabled(!empty);
        }
    }

    @Override
    public void onSelectionChanged(HashMap<Integer, Object> selectedPositionList) {
        if (selectedPositionList == null || editActionMode == null) {
            return;
        }
        final int size = selectedPositionList.size();
        String title;
        if (size == 0) {
            noSelection = true;
            title = getResources().getString(2131820775);
        } else {
            noSelection = false;
            title = getResources().getQuantityString(2131689476, size);
        }
        title = String.format(title, size);
        if (actionModeCallback != null && actionModeCallback.actionMode != null) {
            actionModeCallback.actionMode.setTitle(title);

            // Keeps the select-all button label consistent with the state that onActionItemClicked
            // toggles.
            if (adapter.isAllSelected()) {
                editActionMode.setButton(android.R.id.button2, 2131820659);
            } else {
                editActionMode.setButton(android.R.id.button2, 2131820658);
            }
            // Invalidating calls onPrepareActionMode, which re-applies the delete item's enabled
            // state from noSelection.
            actionModeCallback.actionMode.invalidate();
        }
    }

    @Override
    public void onDrop(int from, int to) {
        if (adapter == null) {
            return;
        }
        // if not in the same group, ignore it
        Cursor startCursor = adapter.getItem(from);
        // Column 6 marks folders. A drop is reordered only when both rows are folders or both are
        // bookmarks; a mixed drop just redraws the list.
        boolean startFolder = (startCursor.getInt(6) == 1);
        Cursor endCursor = adapter.getItem(to);
        boolean endFolder = (endCursor.getInt(6) == 1);
        if ((startFolder && endFolder) || (!startFolder && !endFolder)) {
            reorderBookmarks(from, to);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onEditItem(long id, String url, String title, long parentId, int typeFolder) {
        // A non-zero typeFolder opens the rename dialog with the title; anything else opens the
        // edit activity.
        if (typeFolder != 0) {
            showRenameDialog(title);
        } else {
            openEditBookmark(id, url, title, parentId);
        }
    }

    public void setForceTouch(boolean forceTouch) {
        this.forceTouch = forceTouch;
    }

    /**
     * Set by the host activity from the force_touch extra of its launching intent.
     */
    protected boolean forceTouch = false;

    public void setActionBarTitle(CharSequence title) {
        if (!(getActivity() instanceof BaseActivity)) {
            return;
        }
        ActionBar actionBar =
                ((BaseActivity) getActivity()).getSupportActionBar();
        // The reading-list marker title is shown as a string resource instead of the raw marker.
        if (TextUtils.equals(title, "_readinglist_in_database_")) {
            actionBar.setTitle(getString(2131821429));
        } else {
            actionBar.setTitle(title);
        }
    }

    /**
     * For folders, url carries the folder title, as passed by onContextItemSelected.
     */
    public void openBookmark(long id, boolean isFolder, String url) {
        if (isFolder) {
            BookmarkDatabase.openFolder(id, url, getActivity(), null);
        } else {
            BookmarkDatabase.openLink(id, url, getActivity(), null);
        }
    }

    /**
     * Only leaves selection mode; outside it this does nothing, and the host activity decides what
     * back does.
     */
    public void handleBack() {
        if (isInSelectionMode()) {
            endActionMode();
            return;
        }
    }
}
