/*
 * The top-level bookmark list, hosted by BookmarkAndHistoryActivity, which also serves as the
 * UrlOpener. onCreate builds the whole view through setupListView and starts loader 100 with no
 * folder URI, so onCreateView only returns the prepared root. A tap in edit mode toggles the row
 * checkbox. Otherwise a folder row starts BookmarkContentActivity for result with the folder's
 * name and URI, and a bookmark row is opened through urlHandler. URLs sent back by the folder
 * screen are opened in onActivityResult. The options menu covers add, edit, new folder and sync,
 * onResume shows the sign-in banner only to signed-out users, and action mode locks the pager.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Toast;

import com.google.android.material.R;
import com.miui.org.chromium.chrome.browser.bookmark.sync.BookmarkSyncCallback;
import com.miui.org.chromium.chrome.browser.bookmark.sync.bookmark.BookmarkSyncManager;
import com.miui.org.chromium.chrome.browser.bookmark.view.SortableListView;
import com.miui.org.chromium.chrome.browser.external.BookmarkDatabase;
import com.miui.org.chromium.chrome.browser.signin.AccountUtils;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.page.CurrentPageHelper;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.provider.VisitedUrls;

public class BrowserBookmarkFragment extends BaseBookmarkFragment implements View.OnClickListener {

    private static final String TAG = BrowserBookmarkFragment.class.getName();

    /**
     * Assigned in onCreate only when the host is BookmarkAndHistoryActivity; with any other host
     * it stays null.
     */
    private UrlOpener urlHandler;

    /**
     * 单击列表项目进入不同的列表
     */
    private class BrowserItemClickListener implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);

            BookmarkCursorAdapter adapter = BrowserBookmarkFragment.this.adapter;
            if (adapter == null) {
                LogUtil.e(TAG, "Error: current bookmark adapter is null.");
                return;
            }
            Cursor cursor = adapter.getItem(i);
            if (cursor == null) {
                LogUtil.e(TAG, "Error: current bookmark adapter is null.");
                return;
            }
            // 处于可编辑状态直接接后面的操作不处理
            if (adapter.isEditMode()) {
                adapter.toggleCheckBox(checkBox);
                return;
            }

            // 判断当前列表项目，打开文件夹或者打开网址
            boolean isFolder = false;
            // Column 6 is the folder flag: nonzero opens the folder screen, 0 treats the row as a
            // bookmark URL from column 1.
            if (cursor.getInt(6) != 0) {
                isFolder = true;
            }
            if (isFolder) {
                openFolder(cursor);
            } else {
                String url = cursor.getString(1);
                if (getActivity() != null && getActivity() instanceof BookmarkAndHistoryActivity) {
                    ((BookmarkAndHistoryActivity) getActivity()).onPagerScrollChanged(true);
                }
                urlHandler.openUrl(url);
            }
        }
    }

    private void openFolder(Cursor cursor) {
        // Column 2 supplies the folder name and column 0 its id; id 42 gives ALT_URI with /42
        // appended, which the folder fragment turns back into 42 with ContentUris.parseId.
        String folderName = cursor.getString(2);
        long id = cursor.getLong(0);
        Uri folderUri = ContentUris.withAppendedId(VisitedUrls.Shortcuts.ALT_URI, id);

        Intent intent = new Intent(getActivity(), BookmarkContentActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("type", "load_folder_content");
        bundle.putString("folder_name", folderName);
        bundle.putString("folder_uri", folderUri.toString());
        // The keys match what BookmarkFolderContentFragment.onCreate reads, and forceTouch is
        // carried over to the child screen.
        bundle.putBoolean("force_touch", this.forceTouch);

        intent.putExtras(bundle);
        // The request code is how onActivityResult recognises the folder screen's reply.
        startActivityForResult(intent, BookmarkDatabase.REQUEST_OPEN_FOLDER);
    }

    private void reportClick(String position) {
        Analytics.trackWithParam("click_bookmark", "position", position);
    }

    private View rootView3;
    private SortableListView listView3;

    /**
     * Called from onCreate, so rootView3 exists before onCreateView returns it and before onResume
     * looks up the sign-in banner.
     */
    void setupListView() {
        rootView3 = ((LayoutInflater) getActivity().getApplicationContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(2131493233, null, false);

        listView3 = rootView3.findViewById(2131296421);
        listView3.setDivider(null);
        listView3.setOnItemClickListener(new BrowserItemClickListener());
        listView3.setOnOrderChangedListener(this);
        registerForContextMenu(listView3);
        // A null URI in setup, unlike the folder fragment's URI, marks this as the top-level list;
        // loader id 100 keeps its query separate from the folder screen's loader 2000.
        super.setup(listView3, rootView3, null);
        getLoaderManager().restartLoader(100, null, this);
        // The sign-in button in the banner is routed to onClick.
        rootView3.findViewById(2131297273).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Only the folder request is handled and the result code is not consulted; a missing
        // intent or missing "url_list" does nothing, and otherwise each URL is opened in array
        // order.
        if (i == BookmarkDatabase.REQUEST_OPEN_FOLDER) {
            if (intent != null) {
                String[] urlList = intent.getStringArrayExtra("url_list");
                if (urlList != null) {
                    if (intent.getBooleanExtra("set_active", true)) {
                        for (String str : urlList) {
                            urlHandler.openUrl(str);
                        }
                        return;
                    }
                    for (String str2 : urlList) {
                        urlHandler.openUrl(str2);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the sign-in button reaches here; it opens sign-in and logs both the impression and
        // the click.
        if (view.getId() == 2131297273) {
            AccountUtils.openSignInActivity(getActivity());
            Analytics.trackWithParam("imp_sign_in", "from", "bookmark_login");
            reportClick("sign_in");
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setHasOptionsMenu(true);

        // An already set handler is kept, so onCreate running again does not replace it.
        if (this.urlHandler == null && getActivity() instanceof BookmarkAndHistoryActivity) {
            this.urlHandler = (BookmarkAndHistoryActivity) getActivity();
        }
        setupListView();

        Analytics.track("imp_bookmark");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(2131558403, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView3;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 2131296391:
                openAddBookmark();
                reportClick("add");
                return true;
            case 2131296614:
                startActionMode();
                reportClick("edit");
                return true;
            case 2131296394:
                showNewFolderDialog();
                reportClick("new_folder");
                return true;
            case 2131297203:
                // Incognito pages get a toast and no sync. Signed-in users with bookmark sync
                // switched off get a different toast. Other signed-in users register a one-shot
                // listener before sync starts, and signed-out users are sent to sign-in.
                if (CurrentPageHelper.isIncognitoPage()) {
                    SafeToast.makeText(getActivity(), 2131821550, Toast.LENGTH_LONG).show();
                    return true;
                } else if (AccountUtils.isSignedIn(getActivity())) {
                    if (!KvPrefs.isSwitchSyncBookmark()) {
                        SafeToast.makeText(getActivity(),
                                2131821551, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    BookmarkSyncManager.getInstance().registerSyncStateListener(new BookmarkSyncCallback() {

                        @Override
                        public final void onSyncSuccess() {
                            // The listener removes itself on success or failure, so each sync
                            // request reports once.
                            BookmarkSyncManager.getInstance().unregisterSyncStateListener(this);
                            // The activity may be gone by the time sync ends, in which case the
                            // toast is skipped.
                            if (BrowserBookmarkFragment.this.getActivity() != null) {
                                SafeToast.makeText(BrowserBookmarkFragment.this.getActivity(),
                                        2131821544, Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public final void onSyncStarted() {
                        }

                        @Override
                        public final void onSyncFailed() {
                            BookmarkSyncManager.getInstance().unregisterSyncStateListener(this);
                            if (BrowserBookmarkFragment.this.getActivity() != null) {
                                SafeToast.makeText(BrowserBookmarkFragment.this.getActivity(), 2131821545, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    BookmarkSyncManager.getInstance().sync();
                } else {
                    AccountUtils.openSignInActivity(getActivity());
                    Analytics.trackWithParam("imp_sign_in", "from", "bookmark_sync");
                }
                // Logged for the sign-in and sync paths; the two toast branches return earlier and
                // are not logged.
                reportClick("sync");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        this.menuItem = menu.findItem(2131296614);
        // The edit item is looked up again on each menu preparation and disabled when the list has
        // no rows.
        if (!hasData() && this.menuItem != null) {
            this.menuItem.setEnabled(false);
        }
        // updateMenuState runs only once the base class has an adapter.
        if (this.adapter != null) {
            updateMenuState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so returning from sign-in hides the banner without rebuilding
        // the view.
        if (AccountUtils.isSignedIn(getActivity())) {
            rootView3.findViewById(2131297257).setVisibility(View.GONE);
        } else {
            rootView3.findViewById(2131297257).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Passes true to setViewPagerLocked, and endActionMode passes false. The cast assumes the
     * host is BookmarkAndHistoryActivity.
     */
    @Override
    public void startActionMode() {
        super.startActionMode();
        if (getActivity() != null) {
            ((BookmarkAndHistoryActivity) getActivity())
                    .setViewPagerLocked(true);
        }
    }

    @Override
    public void endActionMode() {
        super.endActionMode();
        if (getActivity() != null) {
            ((BookmarkAndHistoryActivity) getActivity()).setViewPagerLocked(false);
        }
    }
}
