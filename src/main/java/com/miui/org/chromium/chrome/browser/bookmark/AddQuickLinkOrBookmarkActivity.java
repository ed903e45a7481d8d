/*
 * Shows one screen that adds a bookmark, adds a quick link or edits an existing quick link or
 * bookmark; the active case is held in mode and set by the tabs or by intent extras. Two loaders
 * feed the screen: loader 1 fills the folder spinner from bookmark folders, and loader 2 fills an
 * expandable list of up to 50 visited URLs that can be tapped to prefill the title, URL and
 * favicon. Confirming validates the fields and moves the write off the main thread. Bookmarks go
 * through SaveRunnable on a new thread, which reports back through messageHandler and finishes the
 * activity on success. Quick links go through SaveTask, which posts the write to the IO thread and
 * lets the activity close at once. onCreate reads the extras before any submit, because they set
 * the ids, original URL and mode that the save paths use.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import com.miui.org.chromium.chrome.browser.external.BookmarkDatabase;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.intent.IoThreadHelper;
import miui.globalbrowser.common_business.intent.UrlUtils;
import miui.globalbrowser.common_business.provider.VisitedUrls;
import miui.globalbrowser.common_business.ui.BaseActivity;
import miui.globalbrowser.homepage.provider.QuickLinksDataProvider;
import miui.globalbrowser.homepage.provider.ServerSite;
import miui.globalbrowser.homepage.quicklinks.QuickLinksDataCrudHelper;
import miui.globalbrowser.homepage.utils.QuicklinkUtils;
import androidx.appcompat.app.ActionBar;

import com.miui.org.chromium.chrome.R;

public class AddQuickLinkOrBookmarkActivity extends BaseActivity
        implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Codes that SaveRunnable sends from its worker thread to messageHandler to report the result
     * of a bookmark save.
     */
    private final int MSG_ID_URL_ERROR = 101;
    private final int MSG_ID_FOLDER_ERROR = 102;
    private final int MSG_ID_FOLDER_OK = 103;
    private int mode = 1; // 1 = bookmark, 2 = new quick link, 3 = edit quick link

    private TextView quickLinkTab;
    private TextView bookmarkTab;
    private TextView titleView;
    private View folderLayout;
    private Spinner folderSpinner;
    
    private EditText titleEdit;
    private EditText urlEdit;
    private ExpandableListView historyList;
    private TextView emptyView;
    private HistoryAdapter historyAdapter;
    /**
     * URL of the history row last tapped; afterTextChanged compares the URL field against it to
     * decide whether the history favicon still applies.
     */
    private String selectedHistoryUrl;
    private Button confirmButton;
    private Button cancelButton;
    /**
     * Icon saved with a new quick link; it comes from the favicon extra or a tapped history row,
     * and is cleared once the URL text stops matching the tapped row.
     */
    private Bitmap favicon;
    private byte[] faviconBytes;
    private boolean isEdit;
    private String siteId;
    /**
     * URL passed in the extras, kept so submitQuickLink can tell whether an edited quick link's
     * URL really changed.
     */
    private String originalUrl;
    private String initialUrl;     // used in bookmark editing
    private Bundle intentExtras;
    /**
     * -1 means a new bookmark, and any other value is the row that SaveRunnable updates in place.
     */
    private long bookmarkId = -1;
    private long defaultFolderId = 1; // hardcode
    /**
     * Parallel to folderIds: spinner position p shows folderNames.get(p) and saves into
     * folderIds.get(p).
     */
    private List<String> folderNames;
    private List<Long> folderIds;

    /**
     * Created while the activity is constructed on the main thread, so messages posted by the save
     * thread are handled on the main thread, where touching views and calling finish are allowed.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_FOLDER_OK:
                    SafeToast.makeText(AddQuickLinkOrBookmarkActivity.this.getApplicationContext(), R.string.bookmark_added, Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                    break;
                case MSG_ID_URL_ERROR:
                    // The bookmark URL already exists: focus the URL field, put the cursor at its
                    // end and show the format error on it.
                    urlEdit.requestFocus();
                    urlEdit.setSelection(urlEdit.getEditableText().length());
                    String errorReason = getResources().getString(R.string.url_format_error);
                    urlEdit.setError(errorReason);
                    break;
                case MSG_ID_FOLDER_ERROR:
                    SafeToast.makeText(AddQuickLinkOrBookmarkActivity.this.getApplicationContext(), R.string.folder_error, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the custom title bar, wires the tabs, fields and history list, then applies intent
     * extras, which can change mode, ids and titles. It starts loader 2 for history and loader 1
     * for folders, whose results arrive later in onLoadFinished.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_add_bookmark);
        ActionBar actionBar = this.getSupportActionBar();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The title bar is a custom view whose button1 acts as cancel and button2 as confirm; both
        // go to onClick.
        View v = inflater.inflate(R.layout.dialog_title, null);
        v.setLayoutParams(lp);
        cancelButton = (Button) v.findViewById(android.R.id.button1);
        confirmButton = (Button) v.findViewById(android.R.id.button2);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        titleView = (TextView) v.findViewById(android.R.id.title);
        titleView.setText(R.string.add_bookmark);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(v);

        quickLinkTab = (TextView) findViewById(R.id.quicklink_tab);
        quickLinkTab.setOnClickListener(this);
        bookmarkTab = (TextView) findViewById(R.id.bookmark_tab);
        bookmarkTab.setOnClickListener(this);

        // mode still holds its field default of 1 here, so the bookmark tab starts selected; the
        // extras read further down may change mode afterwards.
        if(mode == 2) {
            quickLinkTab.setSelected(true);
            bookmarkTab.setSelected(false);
        } else if(mode == 1) {
            quickLinkTab.setSelected(false);
            bookmarkTab.setSelected(true);
        }

        titleEdit = (EditText) findViewById(R.id.title_edit);
        urlEdit = (EditText) findViewById(R.id.url_edit);
        urlEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2,
                                      int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing anything other than the tapped history URL drops the history favicon, so
                // a typed URL is never saved with another page's icon.
                if (!TextUtils.equals(s.toString(), selectedHistoryUrl)) {
                    favicon = null;
                }
            }
        });
        emptyView = (TextView)findViewById(R.id.history_empty);

        // setup history expand list
        historyList = (ExpandableListView)findViewById(R.id.history);
        historyList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Only HistoryItem rows carry data to copy; returning true marks the click as
                // handled either way.
                if (v instanceof HistoryItem) {
                    HistoryItem hi  = (HistoryItem) v;
                    selectedHistoryUrl = hi.getUrl();
                    titleEdit.setText(hi.getTitle());
                    urlEdit.setText(selectedHistoryUrl);
                    favicon = hi.getFavicon();
                }
                return true;
            }
        });
        historyList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // The adapter has a single group at position 0, so this shows the empty hint only
                // when that group opens with no history rows.
                if (groupPosition == 0) {
                    if (historyAdapter == null || historyAdapter.cursor == null
                            || historyAdapter.cursor.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        historyList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                if (groupPosition == 0) {
                    if (historyAdapter == null || historyAdapter.cursor == null
                            || historyAdapter.cursor.getCount() == 0) {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }
        });
        historyList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Loader 2 queries visit history; its cursor is bound to the list in onLoadFinished case
        // 2.
        getLoaderManager().restartLoader(2, null, this);
        intentExtras = getIntent().getExtras();
        // for add bookmark from outside, the title and url will be passed in
        if (intentExtras != null) {
            String url = intentExtras.getString("url");
            if (url != null) {
                urlEdit.setText(url);
                // initialUrl keeps the text as the field holds it; SaveRunnable compares against
                // it to skip the duplicate check when a bookmark's URL is left unchanged.
                initialUrl = urlEdit.getEditableText().toString();
                originalUrl = url;
            }
            String title = intentExtras.getString("title");
            if (title != null) {
                titleEdit.setText(title);
                titleEdit.setSelection(titleEdit.getText().length());
            }
            // The title variable is reused to hold site_id, which only updateQuickLink reads when
            // editing a quick link.
            if (!TextUtils.isEmpty(title = intentExtras.getString("site_id"))) {
                siteId = title;
            }
            boolean bookmarkAdded = intentExtras.getBoolean("bookmark_added", false);

            if (bookmarkAdded) {
                titleView.setText(R.string.exist_bookmark_info_bar_message);
            }
            faviconBytes = intentExtras.getByteArray("favicon");
            if (faviconBytes != null) {
                try {
                    // Any Throwable thrown while decoding the favicon extra is swallowed, so a bad
                    // blob leaves the screen usable and favicon unset.
                    favicon = BitmapFactory.decodeByteArray(faviconBytes, 0, faviconBytes.length);
                } catch (Throwable ignore) {
                }
            }
            isEdit = intentExtras.getBoolean("is_edit");
            if (isEdit) {
                int bgColor = intentExtras.getInt("backgroud_color");
            }

            // Missing extras fall back to -1 (new bookmark) and folder 1, which is the same id
            // that onLoadFinished puts first in the spinner.
            bookmarkId = intentExtras.getLong("bookmark_id", -1);
            defaultFolderId = intentExtras.getLong("bookmark_group_id", 1);
            // Hides the tabs and the history area, leaving only the bookmark fields; the title
            // then reads edit or add depending on whether a bookmark id was given.
            if (intentExtras.getBoolean("only_show_bookmark_part", false)) {
                findViewById(R.id.tab_layout).setVisibility(View.GONE);
                findViewById(R.id.history_area).setVisibility(View.GONE);
                titleView.setText((bookmarkId != -1)? R.string.edit_bookmark : R.string.add_bookmark);
            }

            // When both quicklink_edit and quicklink_added are true, this block runs first and the
            // next one overrides it, leaving mode 2 and the add_quicklink title.
            if (intentExtras.getBoolean("quicklink_edit", false)) {
                titleView.setText(R.string.edit_bookmark);
                mode = 3;
                titleEdit.requestFocus();
            }

            if (intentExtras.getBoolean("quicklink_added", false)) {
                titleView.setText(R.string.add_quicklink);
                mode = 2;
                titleEdit.requestFocus();
            }
        }
        // Touching the field clears its error; returning false lets the normal touch handling
        // (focus, cursor placement) go ahead.
        urlEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                urlEdit.setError(null);
                return false;
            }
        });
        titleEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                titleEdit.setError(null);
                return false;
            }
        });

        // A second watcher on the same field clears the error once the URL is erased completely.
        urlEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    urlEdit.setError(null);
                }
            }
        });
        folderLayout = findViewById(R.id.folder_layout);
        folderSpinner = (Spinner) findViewById(R.id.folder_spinner);
        // Folders have not loaded yet, so folderIds is null and the folder row starts hidden.
        updateFolderVisibility();
        getLoaderManager().restartLoader(1, null, this);
        // Only when no URL came in the extras, a new main-thread Handler requests the keyboard for
        // the title field 350 ms later.
        if(TextUtils.isEmpty(urlEdit.getText())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(titleEdit, 0);
                }
            }, 350);
        }
    }

    /**
     * Drops both loaders and removes any result messages still queued, so a late message cannot
     * show a toast or call finish on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(1);
        getLoaderManager().destroyLoader(2);
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Every exit path (cancel, confirm, and a successful bookmark save via messageHandler) goes
     * through here, so the keyboard is hidden in each case.
     */
    @Override
    public void finish() {
        hideKeyboard();
        super.finish();
    }

    /**
     * Loader 1 rebuilds the folder lists and the spinner, and loader 2 binds or swaps the history
     * cursor.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch(loader.getId()) {
            case 1:
                // With no folder rows, both lists become null, which updateFolderVisibility and
                // addBookmark read as no folder choice.
                if (cursor == null || cursor.getCount() == 0) {
                    folderIds = null;
                    folderNames = null;
                } else {
                    folderIds = new ArrayList<>();
                    folderNames = new ArrayList<>();
                    // Position 0 is always folder id 1 with the generic folder title, followed by
                    // one entry per cursor row (id from column 0, name from column 2).
                    folderIds.add(1L);
                    folderNames.add(getResources().getString(R.string.bookmark_folder_title));
                    cursor.moveToFirst();
                    do {
                        long id = cursor.getLong(0);
                        String name = cursor.getString(2);

                        // The reading-list folder is stored under a fixed marker name and shown
                        // with a localized label instead.
                        if (TextUtils.equals(name, "_readinglist_in_database_")) {
                            name = getString(R.string.bookmark_folder_reading_list);
                        }

                        folderIds.add(id);
                        folderNames.add(name);
                    } while(cursor.moveToNext());

                    folderLayout.setVisibility(View.VISIBLE);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, folderNames);
                    adapter.setDropDownViewResource(R.layout.editor_folder_dropdown_item);
                    folderSpinner.setAdapter(adapter);
                    // Selects the position of defaultFolderId in folderIds; for example, with
                    // defaultFolderId 1 the fixed first entry at index 0 is selected.
                    int defaultIndex = folderIds.indexOf(defaultFolderId);
                    folderSpinner.setSelection(defaultIndex);
                }

                // The row was just made visible, but this call hides it again unless mode is 1
                // (bookmark).
                updateFolderVisibility();
                break;
            case 2:
                // update history list
                if (historyAdapter == null) {
                    historyAdapter = new HistoryAdapter(getApplicationContext(), cursor);
                    historyList.setAdapter(new WrappedExpandableListAdapter(historyAdapter));
                    historyList.expandGroup(0);
                } else {
                    historyAdapter.swapCursor(cursor);
                }
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Sends the confirm action to the handler for the current mode; true means onClick should
     * finish right away, and false keeps the screen open.
     */
    private boolean submit() {
        if (mode == 1) {
            return addBookmark();
        } else if (mode == 2) {
            return addQuickLink();
        } else if (mode == 3) {
            return submitQuickLink();
        }
        return false;
    }

    /**
     * Validates the title first, then the URL (decoded, then normalized by fixUrl), showing an
     * error on the first field that fails. It then saves on a new thread. It returns false even
     * after starting the save, so the screen stays open until messageHandler gets MSG_ID_FOLDER_OK
     * and finishes.
     */
    private boolean addBookmark() {
        String title = titleEdit.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            titleEdit.requestFocus();
            titleEdit.setError(getResources().getText(R.string.bookmark_title_not_set));
            return false;
        }

        String url = urlEdit.getText().toString().trim();
        url = UrlUtils.decodeUrl(url);
        if (TextUtils.isEmpty(url)) {
            urlEdit.requestFocus();
            urlEdit.setError(getResources().getText(R.string.bookmark_url_not_set));
            return false;
        } else {
            String s = UrlUtils.fixUrl(url);
            if (TextUtils.isEmpty(s)) {
                urlEdit.requestFocus();
                urlEdit.setError(getResources().getText(R.string.bookmark_url_format_error));
                return false;
            }
            url = s;
        }

        // With no folders loaded, the bookmark goes to defaultFolderId; otherwise the spinner
        // position picks the matching entry in folderIds.
        long folderId = defaultFolderId;

        if(folderIds != null && folderIds.size() > 0) {
            folderId = folderIds.get(folderSpinner.getSelectedItemPosition());
        }
        Thread t = new Thread(new SaveRunnable(url, title, bookmarkId, folderId));
        t.start();
        return false;
    }

    /**
     * Checks the URL before the title, the opposite of addBookmark, so when both are empty the URL
     * error is the one shown. A URL that matches an existing quick link is rejected with a toast.
     * Otherwise SaveTask starts and true lets the activity close at once.
     */
    private boolean addQuickLink() {
        String title = titleEdit.getText().toString().trim();
        // decode
        String url = UrlUtils.decodeUrl(urlEdit.getText().toString()).trim();
        url = QuicklinkUtils.validateUrl(getApplicationContext(), url);
        if (TextUtils.isEmpty(url)) {
            urlEdit.requestFocus();
            urlEdit.setError(getResources().getText(R.string.editor_url_not_set));
            return false;
        }
        if (TextUtils.isEmpty(title)) {
            titleEdit.requestFocus();
            titleEdit.setError(getResources().getText(R.string.bookmark_title_not_set));
            return false;
        }
        if (QuicklinkUtils.checkSameQuicklink(getApplicationContext(), url, false, null)) {
            SafeToast.makeText(this, R.string.k_exist_edit_tip, Toast.LENGTH_LONG).show();
            return false;
        }
        // SaveTask reads only the url entry of this bundle; the title is read again from titleEdit
        // inside addToHomepage.
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("url", url);
        SaveTask st = new SaveTask(getApplicationContext());
        st.execute(b);
        return true;
    }

    /**
     * Edit path for mode 3: the URL is trimmed and validated but not decoded first, unlike
     * addQuickLink.
     */
    private boolean submitQuickLink() {
        String title = titleEdit.getText().toString().trim();
        String url = urlEdit.getText().toString().trim();
        url = QuicklinkUtils.validateUrl(getApplicationContext(), url);
        if (TextUtils.isEmpty(url)) {
            urlEdit.requestFocus();
            urlEdit.setError(getResources().getText(R.string.bookmark_needs_url));
            return false;
        }
        if (TextUtils.isEmpty(title)) {
            titleEdit.requestFocus();
            titleEdit.setError(getResources().getText(R.string.bookmark_title_not_set));
            return false;
        }

        // The duplicate check runs only for a real URL change. When the new URL equals
        // originalUrl, either as is or after originalUrl goes through validateUrl, the check is
        // skipped.
        if (!TextUtils.equals(originalUrl, url)) {
            if (TextUtils.equals(QuicklinkUtils.validateUrl(getApplicationContext(), originalUrl), url)) {
                // same url after normalization, go
            } else if (QuicklinkUtils.checkSameQuicklink(getApplicationContext(), url, false, null)) {
                SafeToast.makeText(this, R.string.k_exist_edit_tip, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        // In mode 3 SaveTask calls updateQuickLink, which takes its values from the fields and
        // siteId, so this bundle is not read.
        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("url", url);
        SaveTask st = new SaveTask(getApplicationContext());
        st.execute(b);
        return true;
    }

    /**
     * A tab click changes mode only when that tab is not already selected, and it refreshes the
     * folder row and the title to match. Confirm finishes only when submit returns true.
     */
    @Override
    public void onClick(View arg0) {
        if(arg0 == bookmarkTab && !bookmarkTab.isSelected()) {
            bookmarkTab.setSelected(true);
            quickLinkTab.setSelected(false);
            mode = 1;
            // update ui
            updateFolderVisibility();
            titleView.setText(R.string.add_bookmark);
        } else if(arg0 == quickLinkTab && !quickLinkTab.isSelected()) {
            quickLinkTab.setSelected(true);
            bookmarkTab.setSelected(false);
            mode = 2;
            updateFolderVisibility();
            titleView.setText(R.string.add_quicklink);
        } else if (arg0 == cancelButton) {
            finish();
        } else if (arg0 == confirmButton) {
            if (submit()) {
                finish();
            }
        }
    }

    /**
     * Runs the quick-link save. doInBackground only posts the real database work to the IO thread,
     * so onPostExecute can run before that work is done. It always returns TRUE, so in modes other
     * than 3 the toast shown is k_homepage_entry_added.
     */
    private class SaveTask extends AsyncTask<Bundle, Void, Boolean> {
        private Context context;
        
        public SaveTask(Context context) {
            // The application context is kept so the result toast can still be shown after the
            // activity has finished.
            this.context = context.getApplicationContext();
        }

        /**
         * Builds a user-added, deletable site entry and writes it on the IO thread, then reloads
         * the provider so the new site can be read. The favicon is saved separately, and only when
         * one was picked up from the extras or history.
         */
        private void addToHomepage(final String url) {
            final String title = titleEdit.getText().toString().trim();
            if (favicon != null) {
                QuicklinkUtils.saveQuicklinkIconOnIOThread(getApplicationContext(), url, favicon);
            }

            IoThreadHelper.postToIoThread(new Runnable() {
                @Override
                public void run() {
                    ServerSite tserver = new ServerSite();
                    tserver.site = new ServerSite.SiteItem();
                    tserver.grid_type = ServerSite.GridType.SITE;
                    tserver.site.rec = false;
                    tserver.site.allowDelete = true;
                    tserver.recommend_app = false;
                    tserver.site.recommended = false;
                    // The id is an underscore followed by the current time in milliseconds, giving
                    // each added site its own id.
                    tserver.site.siteId = "_"+System.currentTimeMillis();
                    tserver.site.name = title;
                    tserver.site.linkUrl = url;
                    tserver.site.siteType = 1;
                    tserver.from_type = 1;
                    tserver.site.sortOrder = 0;
                    // The site goes to position count + 1; for example, 8 existing sites put the
                    // new one at 9, and with no existing sites it goes to 1.
                    int siteCount = QuickLinksDataCrudHelper.countNonRecommended(context);
                    QuickLinksDataCrudHelper.addSite(context, tserver, siteCount + 1);
                    QuickLinksDataProvider.getInstance(context).reloadDatabase();
                }
            });
        }
        
        /**
         * Reads the site id, the raw URL text and the trimmed title on the calling thread and
         * captures them, then posts the update and the provider reload to the IO thread.
         */
        private void updateQuickLink() {

            final String siteIdValue = siteId;
            final String urlValue = urlEdit.getText().toString();
            final String titleValue = titleEdit.getText().toString().trim();
            IoThreadHelper.postToIoThread(new Runnable() {
                @Override
                public void run() {
                    QuickLinksDataCrudHelper.updateSite(getApplicationContext(), siteIdValue, urlValue, titleValue);
                    // reload the sites after writing to db
                    QuickLinksDataProvider.getInstance(context).reloadDatabase();
                }
            });
        }
        
        @Override
        protected Boolean doInBackground(Bundle... params) {
            if (mode == 3) {
                updateQuickLink();
            } else {
                addToHomepage(params[0].getString("url"));
            }
            return Boolean.TRUE;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mode != 3) {
                SafeToast.makeText(context, result ? R.string.k_homepage_entry_added : R.string.k_homepage_add_failed, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Loader 1 reads bookmark folders. Loader 2 reads at most 50 visited URLs (the limit query
     * parameter), keeps rows with visits > 0 and sorts newest first. Any other id gets null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1:
                return new BookmarkCursorLoader(this, null, null, true);
            case 2:
                Uri.Builder builder = VisitedUrls.Combined.URI.buildUpon()
                        .appendQueryParameter("limit", "50");
                return new CursorLoader(this,
                        builder.build(),
                        ProjectionColumns.projection,
                        "visits > 0",
                        null,
                        "date DESC");
        }
        return null;
    }

    /**
     * Column order is read by index: getChildView uses 0 id, 1 date, 2 title, 3 url, 4 favicon and
     * 6 bookmark, so reordering this array changes what each row shows.
     */
    private interface ProjectionColumns {
        String [] projection = {
                "_id",
                "date",
                "title",
                "url",
                "favicon",
                "visits",
                "bookmark"
        };
    }

    /**
     * Runs on its own thread, writes or updates one bookmark and reports back only through
     * messageHandler codes.
     */
    private class SaveRunnable implements Runnable {
        private String url;
        private String title;
        private long id;
        private long parentId;

        public SaveRunnable(String url, String title, long id, long parentId) {
            this.url = url;
            this.title = title;
            this.id = id;
            this.parentId = parentId;
        }

        @Override
        public void run() {
            Context c = AddQuickLinkOrBookmarkActivity.this.getApplicationContext();
            // New bookmark: an already bookmarked URL sends the URL error; otherwise the insert
            // result picks the OK or folder-error message.
            if (id == -1) {
                if (BookmarkDatabase.isBookmarked(c, url)) {
                    messageHandler.sendEmptyMessage(MSG_ID_URL_ERROR);
                    return;
                }
                boolean result = BookmarkDatabase.addBookmark(c, false, url, title, null, parentId);
                messageHandler.sendEmptyMessage(result? MSG_ID_FOLDER_OK : MSG_ID_FOLDER_ERROR);
            } else {      // update mode
                // Editing: the duplicate lookup runs only when the URL differs from initialUrl;
                // for example, changing only the title or folder goes straight to the update.
                if (!TextUtils.equals(initialUrl, url)) {
                    if (BookmarkDatabase.isBookmarked(c, url)) {
                        messageHandler.sendEmptyMessage(MSG_ID_URL_ERROR);
                        return;
                    }
                }
                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("url", url);
                values.put("parent", parentId);
                Uri uri = ContentUris.withAppendedId(VisitedUrls.Shortcuts.URI, id);
                int updateRows = c.getContentResolver().update(uri, values, null, null);
                // Success means exactly one row updated; zero rows (or any other count) sends the
                // folder error instead.
                messageHandler.sendEmptyMessage((updateRows == 1)? MSG_ID_FOLDER_OK : MSG_ID_FOLDER_ERROR);
            }
        }
    }

    /**
     * The folder row is shown only in bookmark mode and only once at least one folder has loaded.
     */
    private void updateFolderVisibility() {
        if (mode == 1 && folderIds != null && folderIds.size() > 0) {
            folderLayout.setVisibility(View.VISIBLE);
        } else {
            folderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the keyboard only when the input method is active and some view has focus; any
     * exception is ignored so finish always goes on.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputMg = (InputMethodManager) this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = this.getCurrentFocus();
            if (inputMg.isActive() && v != null) {
                inputMg.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a single group whose children are the rows of the history cursor; child ids are the
     * row positions.
     */
    private class HistoryAdapter extends BaseExpandableListAdapter {
        Drawable defaultFavicon;
        private Context context;
        private Cursor cursor;

        HistoryAdapter(Context context, Cursor cursor) {
            this.context = context;
            this.cursor = cursor;
            defaultFavicon = BookmarkDatabase.getDefaultFavicon(context);
        }

        /**
         * Replaces the cursor reference and tells the list to rebind its rows.
         */
        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return cursor == null ? null : cursor.moveToPosition(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Only called for positions below getChildrenCount, which is 0 while cursor is null, so
         * cursor is non-null here. It reuses a HistoryItem when one is offered and fills it from
         * the columns of the row at childPosition. The favicon blob is decoded on every bind, and
         * a bookmark value of 1 marks the row as bookmarked.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            HistoryItem item = null;
            if (convertView != null && convertView instanceof HistoryItem) {
                item = (HistoryItem) convertView;
            } else {
                item = new HistoryItem(context, false);
                item.setPadding(item.getPaddingLeft(), item.getPaddingTop(),
                        item.getPaddingRight(), item.getPaddingBottom());
                item.setDefaultFavicon(defaultFavicon);
            }
            cursor.moveToPosition(childPosition);
            item.setTitle(cursor.getString(2));
            item.setUrl(cursor.getString(3));
            byte[] blob = cursor.getBlob(4);
            if (blob != null) {
                item.setFavicon(BitmapFactory.decodeByteArray(blob, 0, blob.length));
            } else {
                item.setFavicon(null);
            }
            item.setIsBookmark(cursor.getInt(6) == 1 ? true : false);
            item.setDate(cursor.getLong(1));
            item.setId(cursor.getLong(0));
            return item;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Builds the header of the single group: the title is always the history label, and the
         * arrow icon follows isExpanded. Position 0 gets the first-group background and any other
         * position the other one.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new HistoryGroupItem(context);
            }
            int index = 0;
            TextView title = (TextView) convertView.findViewById(R.id.group_title);
            ImageView indicatorImage = (ImageView) convertView.findViewById(R.id.group_indicator);
            indicatorImage.setVisibility(View.VISIBLE);
            index = R.string.tabs_history_button;
            title.setText(getResources().getString(index));
            if (convertView instanceof HistoryGroupItem) {
                ((HistoryGroupItem)convertView).setGroupPosition(groupPosition);
                if (groupPosition == 0) {
                    convertView.setBackgroundResource(R.drawable.history_editor_group_first_bg);
                } else {
                    convertView.setBackgroundResource(R.drawable.history_editor_group_other_bg);
                }
            }

            indicatorImage.setImageResource(isExpanded ? R.drawable.history_editor_indicator_expanded
                    : R.drawable.history_editor_indicator_collapsed);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }
}
