/*
 * Shows the bookmarks inside one folder, whose name, content URI and force-touch flag come from
 * the fragment arguments under the same keys BrowserBookmarkFragment.openFolder writes. onCreate
 * reads the arguments and sets the title. onCreateView builds the sortable list, passes it and the
 * folder URI to the base class setup, and restarts loader 2000. In edit mode a tap toggles the
 * row's checkbox. Otherwise a tap on a bookmark finishes the activity with RESULT_OK and the
 * "url_list" and "set_active" extras that BrowserBookmarkFragment.onActivityResult reads, and a
 * tap on a folder does nothing. The options menu adds a bookmark to this folder, starts edit mode
 * or renames the folder.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.google.android.material.R;
import com.miui.org.chromium.chrome.browser.bookmark.view.SortableListView;

import miui.globalbrowser.common.util.LogUtil;

public class BookmarkFolderContentFragment extends BaseBookmarkFragment {

    public static final String TAG = BookmarkFolderContentFragment.class.getName();

    /**
     * Starts as the "folder_name" argument and is overwritten with the shown title when a rename
     * starts; onPrepareOptionsMenu compares it to decide whether renaming is offered.
     */
    private String folderName;
    /**
     * Numeric id parsed from the last path segment of folderUri and sent as the group id when a
     * bookmark is added here.
     */
    private long folderId;
    private Uri folderUri;

    /**
     * 编辑模式下切换选中状态，否则返回所点书签的网址；非编辑模式下点击文件夹不处理
     * */
    private class FolderItemClickListener implements android.widget.AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);

            BookmarkCursorAdapter adapter = BookmarkFolderContentFragment.this.adapter;
            if (adapter == null) {
                LogUtil.e(TAG, "Error: current bookmark adapter is null.");
                return;
            }
            Cursor cursor = adapter.getItem(i);
            if (cursor == null) {
                LogUtil.e(TAG, "Error: current bookmark adapter is null.");
                return;
            }

            boolean isFolder = false;
            // Column 6 holds the folder flag, so any nonzero value, for example 1, marks the row
            // as a folder and 0 marks a bookmark.
            if (cursor.getInt(6) != 0) {
                isFolder = true;
            }
            // Outside edit mode folder rows are ignored, so this screen never opens a nested
            // folder.
            if (isFolder && !BookmarkFolderContentFragment.this.adapter.isEditMode()) {
                return;
            }

            if (BookmarkFolderContentFragment.this.adapter.isEditMode()) {
                BookmarkFolderContentFragment.this.adapter.toggleCheckBox(checkBox);
                return;
            }

            // The URL is wrapped in a one-element array because the receiver reads "url_list" as a
            // string array and opens every entry.
            final String urls[] = new String[1];
            String url = cursor.getString(1);
            urls[0] = url;

            Intent intent = new Intent();
            intent.putExtra("url_list", urls);
            intent.putExtra("set_active", true);
            // Finishing hands this intent back to whoever started the activity for result, which
            // opens the URL.
            BookmarkFolderContentFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);
            BookmarkFolderContentFragment.this.getActivity().finish();
        }
    }

    private View rootView;
    private SortableListView listView;

    /**
     * Opens the add screen limited to its bookmark part and passes this folder's id as
     * "bookmark_group_id".
     */
    private void addBookmarkToFolder(long bookmarkGroupId) {
        Intent intent = new Intent(getActivity(), AddQuickLinkOrBookmarkActivity.class);
        intent.putExtra("only_show_bookmark_part", true);
        intent.putExtra("bookmark_group_id", bookmarkGroupId);
        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);
        Bundle arguments = getArguments();
        // Without arguments folderUri stays null and folderId stays 0, no title is set, and setup
        // later receives a null URI.
        if (arguments != null) {
            this.folderName = arguments.getString("folder_name");
            this.folderUri = Uri.parse(arguments.getString("folder_uri"));
            // parseId reads the last path segment as a number, so a URI ending in /42 gives
            // folderId 42.
            this.folderId = ContentUris.parseId(this.folderUri);
            // A null or empty name falls back to a fixed string resource for the title.
            if (!TextUtils.isEmpty(this.folderName)) {
                setActionBarTitle(this.folderName);
            } else {
                setActionBarTitle(getResources().getText(2131820679));
            }
            this.forceTouch = arguments.getBoolean("force_touch", false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(2131558401, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with the application context and no parent, so the root takes no layout params
        // from the container.
        rootView = View.inflate(getActivity().getApplicationContext(), 2131493233,
                null);

        // 消费根视图上的触摸事件，不向下传递
        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        listView = rootView.findViewById(2131296421);
        listView.setDivider(null);
        listView.setOnItemClickListener(new FolderItemClickListener());
        listView.setOnOrderChangedListener(this);
        registerForContextMenu(listView);
        // setup receives the folder URI so the list is bound to this folder; restartLoader then
        // discards any earlier loader 2000 and queries again, with this fragment as the callbacks.
        super.setup(listView, rootView, folderUri);
        getLoaderManager().restartLoader(2000, null, this);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 2131296391:
                addBookmarkToFolder(folderId);
                return true;
            case 2131296614:
                startActionMode();
                return false;
            case 2131297071:
                // 当前加载的文件夹名称
                folderName = getTitleText();
                showRenameDialog(folderName);
                return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Rename is hidden when the folder's name equals the reading-list literal.
        menu.findItem(2131297071).setVisible(!TextUtils.equals(folderName, "_readinglist_in_database_"));
        menuItem = menu.findItem(2131296614);
        // Edit mode is disabled when the list has no rows.
        if (!hasData()) {
            menuItem.setEnabled(false);
        }
    }
}
