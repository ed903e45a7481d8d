/*
 * Lets the user save the current page as a bookmark or as a quick link, or edit an existing quick
 * link, by typing a title and URL or by picking an entry from recent history. onCreateView wires
 * the views, reads the launch arguments that prefill the fields and may switch the mode, and
 * starts two loaders: recent history for the list and bookmark folders for the spinner.
 * onLoadFinished turns their cursors into the history adapter and the parallel folder id and name
 * lists. Confirm runs submit, which dispatches on mode: bookmarks are written on a plain thread
 * that reports back through the handler, and quick links go through SaveTask, which posts the
 * database work to the IO thread.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import android.app.Fragment;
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
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.org.chromium.chrome.R;

import java.util.ArrayList;
import java.util.List;

import core.base.app.activity.lifecycle.AppContextHolder;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.external.BookmarkDatabase;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.intent.IoThreadHelper;
import miui.globalbrowser.common_business.intent.UrlUtils;
import miui.globalbrowser.common_business.provider.VisitedUrls;
import miui.globalbrowser.homepage.utils.QuicklinkUtils;
import miui.globalbrowser.homepage.provider.QuickLinksDataProvider;
import miui.globalbrowser.homepage.provider.ServerSite;
import miui.globalbrowser.homepage.quicklinks.QuickLinksDataCrudHelper;

/**
 * Page for adding a bookmark or a quick link, or editing a quick link.
 */
public class AddQuickLinkOrBookmarkFragment extends Fragment implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Read once in onCreate and used by both adapter view builders, so a theme change while the
     * page is open is not picked up.
     */
    private boolean nightMode;
    /**
     * Starts as 1 (bookmark) and is changed by the tab clicks or by the quicklink_edit and
     * quicklink_added arguments; submit, updateGroupVisibility and SaveTask all read it at the
     * moment they run.
     */
    private int mode = 1;
    private byte[] favicon;
    /**
     * Icon stored with a new quick link; it comes from the favicon argument or from a picked
     * history row and is dropped by the URL watcher once the typed URL stops matching the picked
     * one.
     */
    private Bitmap faviconBitmap;
    private boolean isEdit;
    private EditText urlEdit;
    private EditText titleEdit;
    /**
     * Raw URL argument, compared in saveEditedQuickLink to tell whether an edited quick link
     * changed its address.
     */
    private String initialUrl;
    private String siteId;
    private Bundle arguments;
    /**
     * URL field text right after prefilling; BookmarkSaveRunnable compares it to the saved URL to
     * decide whether an edited bookmark needs a duplicate check.
     */
    private String originalUrl;
    /**
     * -1 means a new bookmark is added; any other value is the row updated by
     * BookmarkSaveRunnable.
     */
    private long bookmarkId = -1;
    /**
     * Receives the result codes that BookmarkSaveRunnable sends from its background thread and
     * acts on them on the looper of the thread that built the fragment, where touching views is
     * allowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Sent when the URL already exists as a bookmark: the page stays open so the user
                // can change the URL.
                case 101:
                    AddQuickLinkOrBookmarkFragment.this.urlEdit.requestFocus();
                    // Moving the cursor to the end of the text leaves the user ready to keep
                    // typing after the error appears.
                    AddQuickLinkOrBookmarkFragment.this.urlEdit.setSelection(AddQuickLinkOrBookmarkFragment.this.urlEdit
                            .getEditableText().length());
                    AddQuickLinkOrBookmarkFragment.this.urlEdit.setError(AddQuickLinkOrBookmarkFragment.this
                            .getResources().getString(2131820674));
                    return;
                // Sent when the insert or update did not report success; a toast is shown and the
                // page stays open.
                case 102:
                    SafeToast.makeText(AppContextHolder.getAppContext(),
                            2131820665, 0).show();
                    return;
                // Success: after the toast the page is closed, which is how a bookmark save ends,
                // since onClick does not close it for mode 1.
                case 103:
                    SafeToast.makeText(AppContextHolder.getAppContext(),
                            2131820667, 0).show();
                    AddQuickLinkOrBookmarkFragment.this.closeFragment();
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Parent folder used when no folder list is loaded; the bookmark_group_id argument overrides
     * it and it selects the initial spinner entry.
     */
    private long groupId = 1;
    private Spinner groupSpinner;
    private View groupContainer;
    private TextView bookmarkTab;
    private TextView quickLinkTab;
    private TextView confirmButton;
    /**
     * Parallel to groupNames: entry i of the spinner adapter is groupNames[i] and maps to folder
     * id groupIds[i]; both are null when the folder loader returned nothing.
     */
    private List<Long> groupIds;
    private List<String> groupNames;
    private HistoryAdapter historyAdapter;
    private ExpandableListView listView;
    private TextView emptyView;

    /**
     * Adapter used to display the browsing history.
     */
    private class HistoryAdapter extends BaseExpandableListAdapter {
        /**
         * Used to build the row and group views; onLoadFinished passes the activity.
         */
        private Context context;

        private Cursor cursor;

        /**
         * Shown by a row whose own favicon is missing.
         */
        Drawable defaultIcon;

        /**
         * The cursor may be null; every count and row access then treats the list as empty.
         */
        HistoryAdapter(Context c, Cursor cursor) {
            context = c;
            this.cursor = cursor;
            defaultIcon = BookmarkDatabase.getDefaultIcon(c);
        }

        /**
         * Replaces the rows without closing the previous cursor; the loader that produced it owns
         * it.
         */
        public void swapCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        public Object getChild(int groupPosition, int childPosition) {
            if (null == cursor) return null;
            return cursor.moveToPosition(childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Rows are reused only when the recycled view is a HistoryItem; otherwise a fresh one is
         * built with the default icon, and the cursor is moved to the child position before any
         * column is read.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            HistoryItem item;
            if (null == convertView || !(convertView instanceof HistoryItem)) {
                // 如果convertView为空，或者其不是HistoryItem的实例, 这里是为了复用;
                item = new HistoryItem(context, false);
                item.setPadding(item.getPaddingLeft(), item.getPaddingTop(),
                        item.getPaddingRight(), item.getPaddingBottom());
                item.setDefaultFavicon(defaultIcon);
            } else {
                item = (HistoryItem) convertView;
            }
            // All history rows hang under the single group, so the child position equals the
            // cursor row.
            cursor.moveToPosition(childPosition);
            String title = cursor.getString(HistoryQuery.TITLE_INDEX);
            item.setTitle(title);
            String url = cursor.getString(HistoryQuery.URL_INDEX);
            item.setUrl(url);
            if (nightMode) {
                int titleTextColor = getResources().getColor(2131100638);
                item.setTitleColor(titleTextColor);
                item.setUrlColor(titleTextColor);
            }
            // The icon is decoded from the stored bytes on every bind; a null blob clears any icon
            // left on a reused row.
            byte[] iconBytes = cursor.getBlob(HistoryQuery.ICON_INDEX);
            if (iconBytes != null) {
                item.setFavicon(BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length));
            } else {
                item.setFavicon(null);
            }
            // 判断是该item否已经添加了书签;
            boolean isFav = cursor.getInt(HistoryQuery.BOOKMARK_INDEX) == 1 ? true : false;
            // The bookmark column counts as bookmarked only when it is exactly 1.
            item.setBookmarked(isFav);
            long date = cursor.getLong(HistoryQuery.DATE_INDEX);
            item.setDate(date);
            long id = cursor.getLong(HistoryQuery.ID_INDEX);
            item.setId(id);
            return item;
        }

        /**
         * One child per history row, e.g. 50 rows when the loader's limit is reached.
         */
        public int getChildrenCount(int groupPosition) {
            return null == cursor ? 0 : cursor.getCount();
        }

        public Object getGroup(int groupPosition) {
            return null;
        }

        /**
         * The whole history list is shown under one expandable header.
         */
        public int getGroupCount() {
            return 1;
        }

        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Builds the header: a fixed label, a theme colour, a background picked by group position
         * and night mode, and an indicator icon that reflects the expanded state.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            if (convertView == null) {
                convertView = new HistoryGroupItem(context);
            }
            TextView labelTextView = (TextView) convertView.findViewById(R.id.group_title);
            ImageView dateIconView = (ImageView) convertView.findViewById(R.id.group_indicator);
            dateIconView.setVisibility(View.VISIBLE);
            labelTextView.setText(getResources().getString(2131821422));
            labelTextView.setTextColor(
                    getResources().getColor(nightMode ? 2131100042
                            : 2131100041));
            if (convertView instanceof HistoryGroupItem) {
                HistoryGroupItem item = (HistoryGroupItem) convertView;
                item.setGroupPosition(groupPosition);
                if (groupPosition == 0) {
                    convertView.setBackgroundResource(nightMode ? 2131231358
                            : 2131231357);
                } else {
                    convertView.setBackgroundResource(nightMode ? 2131231359
                            : 2131231356);
                }
            }
            // Four icons cover expanded or collapsed in day or night theme; night mode overrides
            // the day choice made just above.
            int expandIcon = isExpanded ? 2131231352
                    : 2131231348;
            if (nightMode) {
                expandIcon = isExpanded ? 2131231354
                        : 2131231350;
            }
            dateIconView.setImageResource(expandIcon);
            return convertView;
        }

        public boolean hasStableIds() {
            return true;
        }

    }

    /**
     * Projection for the history loader; each index constant is the position of its column in
     * COLUMNS.
     */
    private interface HistoryQuery {
        /**
         * The order here fixes the index constants, e.g. url is the fourth name, so URL_INDEX is
         * 3; reordering this list requires changing the constants with it.
         */
        String[] COLUMNS = {"_id", "date",
                "title", "url", "favicon",
                "visits", "bookmark"};

        int ID_INDEX = 0;

        int DATE_INDEX = 1;

        int TITLE_INDEX = 2;

        int URL_INDEX = 3;

        int ICON_INDEX = 4;

        /**
         * Position 5 (visits) has no constant; it is only used by the loader's selection.
         */
        int BOOKMARK_INDEX = 6;
    }

    /**
     * URL of the last history row tapped; the URL watcher compares the text against it to decide
     * whether the picked favicon still applies.
     */
    private String selectedUrl;

    // mode 1-bookmark, 2-add quick link, 3-edit quick link
    private boolean submit() {
        // Each save path returns false when validation fails or a duplicate is found, which keeps
        // the page open; any mode value outside 1 to 3 saves nothing.
        if (mode == 1) {
            return saveBookmark();
        }
        if (mode == 2) {
            return saveNewQuickLink();
        }
        if (mode == 3) {
            return saveEditedQuickLink();
        }
        return false;
    }

    /**
     * Checks the title, then the normalized URL, then that BookmarkDatabase accepts it; the first
     * failure focuses its field, shows an error and stops.
     */
    private boolean saveBookmark() {
        String strTitle = titleEdit.getText().toString().trim();
        long parentId = groupId;
        if (TextUtils.isEmpty(strTitle)) {
            titleEdit.requestFocus();
            titleEdit.setError(getResources().getText(2131820663));
            return false;
        }
        String strUrl = urlEdit.getText().toString().trim();
        strUrl = UrlUtils.normalizeUrl(strUrl);
        if (TextUtils.isEmpty(strUrl)) {
            urlEdit.requestFocus();
            urlEdit.setError(getResources().getText(2131820664));
            return false;
        }
        // The URL actually stored is this validated form, not the typed text.
        final String validUrl = BookmarkDatabase.getValidUrl(strUrl);
        if (TextUtils.isEmpty(validUrl)) {
            urlEdit.requestFocus();
            urlEdit.setError(getResources().getText(2131820676));
            return false;
        }
        // When folders are loaded the spinner decides the parent; spinner position 0 maps to
        // folder 1, so the lists must stay parallel to the adapter.
        if (groupIds != null && groupIds.size() > 0) {
            int position = groupSpinner.getSelectedItemPosition();
            parentId = groupIds.get(position);
        }
        // The result is not known here: true only means the thread was started, and the handler
        // later closes the page or reports the error.
        Thread saveThread = new Thread(
                new BookmarkSaveRunnable(validUrl, strTitle, bookmarkId, parentId));
        saveThread.start();
        return true;
    }

    /**
     * URL is checked before the title here, the reverse of saveBookmark; an empty result from
     * validateUrl means the URL was rejected.
     */
    private boolean saveNewQuickLink() {
        String title = titleEdit.getText().toString().trim();
        String url = urlEdit.getText().toString();
        // Normalization runs before trimming and validation.
        url = UrlUtils.normalizeUrl(url).trim();
        url = QuicklinkUtils.validateUrl(AppContextHolder.getAppContext(), url);
        if (TextUtils.isEmpty(url)) {
            urlEdit.requestFocus();
            urlEdit.setError(getResources().getText(2131821418));
            return false;
        }
        if (TextUtils.isEmpty(title)) {
            titleEdit.requestFocus();
            titleEdit.setError(getResources().getText(2131820663));
            return false;
        }
        // check for URL existence
        boolean bExists = QuicklinkUtils.checkSameQuicklink(AppContextHolder.getAppContext(), url, false, null);
        // A duplicate leaves the page open after a long toast, so nothing is written.
        if (bExists) {
            SafeToast.makeText(AppContextHolder.getAppContext(), 2131821424, Toast.LENGTH_LONG)
                    .show();
            return false;
        }
        // SaveTask reads the URL from this bundle, while the title is read from the field again
        // later.
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", url);
        SaveTask task = new SaveTask(AppContextHolder.getAppContext());
        task.execute(bundle);
        return true;
    }

    /**
     * Unlike saveNewQuickLink, the URL is only trimmed here, not normalized, before validation.
     */
    private boolean saveEditedQuickLink() {
        String title = titleEdit.getText().toString().trim();
        // Trimming matters because the duplicate check below compares exact strings.
        String url = urlEdit.getText().toString().trim();
        String fixedUrl = QuicklinkUtils.validateUrl(AppContextHolder.getAppContext(), url);
        if (TextUtils.isEmpty(fixedUrl)) {
            // URL invalid
            urlEdit.requestFocus();
            urlEdit.setError(getResources().getText(2131820660));
            return false;
        }
        if (TextUtils.isEmpty(title)) {
            titleEdit.requestFocus();
            titleEdit.setError(getResources().getText(2131820663));
            return false;
        }
        // The duplicate check is skipped when the validated URL equals the original argument
        // either as given or in its validated form, so a link whose address was not changed is
        // never rejected as a duplicate of itself.
        if (!TextUtils.equals(initialUrl, fixedUrl) && !TextUtils.equals(
                QuicklinkUtils.validateUrl(AppContextHolder.getAppContext(), initialUrl), fixedUrl)) {
            // URL changed, check for URL existence
            boolean bExists = QuicklinkUtils.checkSameQuicklink(AppContextHolder.getAppContext(), fixedUrl, false, null);
            if (bExists) {
                SafeToast.makeText(AppContextHolder.getAppContext(), 2131821424,
                        Toast.LENGTH_LONG).show();
                return false;
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("url", fixedUrl);
        SaveTask task = new SaveTask(AppContextHolder.getAppContext());
        task.execute(bundle);
        return true;
    }

    /**
     * The folder picker applies to bookmarks only, and only once the folder loader has produced at
     * least one entry.
     */
    private void updateGroupVisibility() {
        if (mode == 1 && groupIds != null && groupIds.size() > 0) {
            groupContainer.setVisibility(View.VISIBLE);
        } else {
            groupContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicking a tab that is already selected falls through and does nothing.
        if (view == bookmarkTab && !bookmarkTab.isSelected()) {
            bookmarkTab.setSelected(true);
            quickLinkTab.setSelected(false);
            mode = 1;
            updateGroupVisibility();
            return;
        }
        // Switching to the quick link tab always sets mode 2, so a page opened in edit mode (3)
        // becomes an add once this tab is tapped.
        if (view == quickLinkTab && !quickLinkTab.isSelected()) {
            quickLinkTab.setSelected(true);
            bookmarkTab.setSelected(false);
            mode = 2;
            updateGroupVisibility();
            return;
        }
        if (view == confirmButton) {
            // A quick link save closes the page as soon as it has started. A bookmark save is
            // closed by the handler on success. Results are reported by toast or handler message.
            if (submit() && mode != 1) {
                closeFragment();
            }
            return;
        }
    }

    /**
     * Performs both quick link saves; the real database work is posted to the IO thread, so
     * doInBackground returns before the row is written.
     */
    private class SaveTask extends AsyncTask<Bundle, Void, Boolean> {
        private Context context;

        private String editedUrl;

        public SaveTask(Context context) {
            // Only the application context is kept, so the task does not hold on to the activity.
            this.context = context.getApplicationContext();
        }

        /**
         * Builds a user-added site record and inserts it at the end of the non-recommended sites,
         * then reloads the provider so the home grid sees it.
         */
        private void addQuickLink(final String url) {
            final String title = titleEdit.getText().toString().trim();
            // The icon save is started before the insert is posted; no icon is stored when none
            // was picked or passed in.
            if (faviconBitmap != null) {
                QuicklinkUtils.saveQuicklinkIconOnIOThread(AppContextHolder.getAppContext(), url, faviconBitmap);
            }
            // Title and URL are captured as finals before posting because the runnable runs later
            // on the IO thread.
            IoThreadHelper.postToIoThread(new Runnable() {
                @Override
                public void run() {
                    ServerSite serverSite = new ServerSite();
                    serverSite.site = new ServerSite.SiteItem();
                    serverSite.grid_type = ServerSite.GridType.SITE;
                    serverSite.site.rec = false;
                    serverSite.site.allowDelete = true;
                    serverSite.recommend_app = false;
                    serverSite.site.recommended = false;
                    // The id is an underscore plus the current time in milliseconds, e.g. "_"
                    // followed by the millisecond value at save time.
                    serverSite.site.siteId = "_" + System.currentTimeMillis();
                    serverSite.site.name = title;
                    serverSite.site.linkUrl = url;
                    serverSite.site.siteType = 1;
                    serverSite.from_type = 1;
                    serverSite.site.sortOrder = 0;
                    // The new site goes to position count + 1, e.g. after 7 non-recommended sites
                    // it becomes position 8. When the count is 0 it becomes position 1.
                    int count = QuickLinksDataCrudHelper.countNonRecommended(context);
                    QuickLinksDataCrudHelper.addSite(context, serverSite, count + 1);
                    // Without this reload the provider would keep serving its cached sites and the
                    // new link would not appear.
                    QuickLinksDataProvider.getInstance(context).reloadDatabase();
                }
            });
        }

        /**
         * Updates the existing site selected by the site_id argument with the edited URL and
         * title, then reloads the provider.
         */
        private void updateQuickLink() {
            // Copied into finals so the posted runnable uses the values as they are now.
            final String siteIdValue = siteId;
            final String urlValue = editedUrl;
            final String titleValue = titleEdit.getText().toString().trim();
            IoThreadHelper.postToIoThread(new Runnable() {
                @Override
                public void run() {
                    QuickLinksDataCrudHelper.updateSite(AppContextHolder.getAppContext(), siteIdValue, urlValue, titleValue);
                    QuickLinksDataProvider.getInstance(context).reloadDatabase();
                }
            });
        }

        @Override
        protected Boolean doInBackground(Bundle... params) {
            // mode is read when the task runs, so it takes the value current at execution rather
            // than at construction.
            if (mode == 3) {
                editedUrl = params[0].getString("url");
                updateQuickLink();
            } else {
                Bundle bundle = params[0];
                String url = bundle.getString("url");
                addQuickLink(url);
            }
            // Every path returns true, so onPostExecute shows the first of its two messages.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Edits close silently; only adds show a toast, and it uses the stored application
            // context because the page may already be closed.
            if (mode != 3) {
                SafeToast.makeText(context,
                        result ? 2131821423 : 2131821420,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken from the browser preferences before any view is built.
        nightMode = BrowserPreferences.getInstance().isNightReadMode();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int LoaderId, Bundle args) {
        Loader<Cursor> ret = null;
        // Loader 1 gives the bookmark folders and loader 2 the recent history; an unknown id
        // returns null.
        switch (LoaderId) {
            case 1:
                ret = new BookmarkCursorLoader(AppContextHolder.getAppContext(), null, null, true);
                break;
            case 2:
                // Asks the provider for at most 50 rows through the limit query parameter.
                Uri.Builder contentUriBuilder = VisitedUrls.Combined.URI.buildUpon()
                        .appendQueryParameter("limit", "50");
                // Only pages visited at least once are listed, newest first.
                ret = new CursorLoader(AppContextHolder.getAppContext(), contentUriBuilder.build(),
                        HistoryQuery.COLUMNS, "visits > 0", null,
                        "date DESC");
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment machinery adds the view to the container.
        View fragView = inflater.inflate(2131492911, container,
                false);
        // One click listener serves the confirm button and both tabs; onClick tells them apart by
        // identity.
        confirmButton = (TextView) fragView.findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(this);
        quickLinkTab = (TextView) fragView.findViewById(R.id.quick_link_tab);
        quickLinkTab.setOnClickListener(this);
        bookmarkTab = (TextView) fragView.findViewById(R.id.bookmark_tab);
        bookmarkTab.setOnClickListener(this);
        // This uses mode as it stands before the arguments are read below. Those arguments may
        // later set mode to 2 or 3, and the tabs are marked again there. With mode 3 neither tab
        // is marked.
        if (mode == 2) {
            quickLinkTab.setSelected(true);
            bookmarkTab.setSelected(false);
        } else {
            // Any mode other than 1 or 2 leaves both tabs as the layout defines them.
            if (mode == 1) {
                quickLinkTab.setSelected(false);
                bookmarkTab.setSelected(true);
            }
        }
        titleEdit = (EditText) fragView.findViewById(R.id.title_edit);
        urlEdit = (EditText) fragView.findViewById(R.id.url_edit);
        // Registered before the arguments are applied, so prefilling the URL runs this watcher
        // too; because the favicon argument is decoded after that, a passed-in icon is not
        // cleared.
        urlEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final String urlString = s.toString();
                // Picking a history row sets selectedUrl before the field text, so the watcher
                // sees a match and keeps the picked favicon.
                if (!TextUtils.equals(urlString, selectedUrl)) {
                    // clear the favicon bitmap when the URL no longer matches the picked history item
                    faviconBitmap = null;
                }
            }
        });
        emptyView = (TextView) fragView.findViewById(R.id.empty);
        listView = (ExpandableListView) fragView.findViewById(R.id.list);
        // Tapping a history row copies its title, URL and icon into the form.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                    int childPosition, long id) {
                if (v instanceof HistoryItem) {
                    HistoryItem item = (HistoryItem) v;
                    selectedUrl = item.getUrl();
                    titleEdit.setText(item.getTitle());
                    urlEdit.setText(selectedUrl);
                    faviconBitmap = item.getFavicon();
                }
                // Returning true marks the click as handled.
                return true;
            }
        });
        // The empty text is shown only while the history group is open and has no rows.
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                if (groupPosition == 0) {
                    if (historyAdapter == null || historyAdapter.cursor == null
                            || historyAdapter.cursor.getCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }
        });
        // On collapse the empty text is hidden only when there are no rows; with rows it stays
        // hidden already.
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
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
        // Disable the "overscroll glow" effect.
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // loading data
        getLoaderManager().restartLoader(2, null, this);
        // Applies the launch arguments; without them the form starts empty in bookmark mode with
        // folder 1.
        arguments = getArguments();
        if (null != arguments) {
            String url = arguments.getString("url");
            if (url != null) {
                urlEdit.setText(url);
                // Reading back the field text rather than the argument keeps the comparison in
                // BookmarkSaveRunnable on what the field actually showed.
                originalUrl = urlEdit.getEditableText().toString();
                initialUrl = url;
            }
            String title = arguments.getString("title");
            if (title != null) {
                titleEdit.setText(title);
                titleEdit.setSelection(titleEdit.getText().length());
            }
            String siteId = arguments.getString("site_id");
            if (!TextUtils.isEmpty(siteId)) {
                this.siteId = siteId;
            }
            // A bitmap that fails to decode is ignored, leaving faviconBitmap as it was.
            favicon = arguments.getByteArray("favicon");
            if (favicon != null) {
                try {
                    faviconBitmap = BitmapFactory.decodeByteArray(favicon, 0, favicon.length);
                } catch (Throwable e) {
                }
            }
            isEdit = arguments.getBoolean("is_edit");
            if (isEdit) {
                int bkColor = arguments
                        .getInt("backgroud_color");
            }
            // Defaults -1 and 1 give a new bookmark placed in folder 1.
            bookmarkId = arguments.getLong("bookmark_id", -1);
            groupId = arguments.getLong("bookmark_group_id", 1);
            if (arguments.getBoolean("only_show_bookmark_part", false)) {
                fragView.findViewById(R.id.quick_link_tab_container).setVisibility(View.GONE);
                fragView.findViewById(R.id.bookmark_tab_indicator).setVisibility(View.GONE);
            }
            // Edit mode deselects the bookmark tab, and the quick link tab is not selected either.
            if (arguments.getBoolean("quicklink_edit", false)) {
                mode = 3;
                bookmarkTab.setSelected(false);
                titleEdit.requestFocus();
            }
            // Checked after quicklink_edit, so when both flags are set the page ends in mode 2
            // with the quick link tab selected.
            if (arguments.getBoolean("quicklink_added", false)) {
                mode = 2;
                quickLinkTab.setSelected(true);
                bookmarkTab.setSelected(false);
                titleEdit.requestFocus();
            }
        }
        // Touching a field clears its error; returning false lets the touch move the cursor and
        // open the keyboard as usual.
        urlEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                urlEdit.setError(null);
                return false;
            }
        });
        titleEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                titleEdit.setError(null);
                return false;
            }
        });
        // Second URL watcher: emptying the field also removes any error shown on it.
        urlEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0) {
                    urlEdit.setError(null);
                }
            }
        });
        // The folder views are looked up before loader 1 starts because its result handler uses
        // both.
        groupContainer = fragView.findViewById(R.id.group_container);
        groupSpinner = (Spinner) fragView.findViewById(R.id.group_spinner);
        // groupIds is normally still null here, so the picker stays hidden until the folder loader
        // fills it.
        updateGroupVisibility();
        // Loader 1 is restarted only now, after groupContainer and groupSpinner exist.
        getLoaderManager().restartLoader(1, null, this);
        return fragView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both loaders are destroyed so their cursors are released with the page.
        getLoaderManager().destroyLoader(1);
        getLoaderManager().destroyLoader(2);
        if (handler != null) {
            // Queued result messages are removed so a pending success message does not try to
            // close a page that is gone.
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Closes by sending a back press to the host activity; does nothing once the fragment is
     * detached.
     */
    private void closeFragment() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    // Runnable that adds a new bookmark or updates an existing one.
    private class BookmarkSaveRunnable implements Runnable {
        /**
         * All four values are copied in when the save starts, so later edits to the form do not
         * affect it.
         */
        private String url;

        private String title;

        private long bookmarkId;

        private long parentId;

        public BookmarkSaveRunnable(String url, String title, long bookmarkId, long parentId) {
            this.url = url;
            this.title = title;
            this.bookmarkId = bookmarkId;
            this.parentId = parentId;
        }

        @Override
        public void run() {
            // The application context is used because this runs on its own thread, possibly after
            // the page closed.
            Context context = AppContextHolder.getAppContext();
            // If this is an add operation.
            if (bookmarkId == -1) {
                // Adding a URL that is already bookmarked writes nothing and asks the page to show
                // the URL error.
                if (BookmarkDatabase.isBookmarkExists(context, url)) {
                    handler.sendEmptyMessage(101);
                } else {
                    // Success or failure of the insert maps to 103 or 102, which the handler turns
                    // into close or a toast.
                    boolean success = BookmarkDatabase.addBookmark(context, false, url, title, null, parentId);
                    handler.sendEmptyMessage(success ? 103 : 102);
                }
            } else {
                // Only check for duplicates when the URL was changed.
                if (!TextUtils.equals(originalUrl, url)) {
                    // Comparing with originalUrl keeps an unchanged bookmark from matching itself
                    // as a duplicate.
                    if (BookmarkDatabase.isBookmarkExists(context, url)) {
                        handler.sendEmptyMessage(101);
                        return;
                    }
                }
                // Only title, URL and parent folder are written; other columns of the row are left
                // unchanged.
                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("url", url);
                values.put("parent", parentId);
                // The row is addressed by appending the bookmark id to the shortcuts URI.
                Uri uri = ContentUris.withAppendedId(VisitedUrls.Shortcuts.URI, bookmarkId);
                int update = context.getContentResolver().update(uri, values, null, null);
                // Exactly one updated row counts as success; 0 (e.g. the id no longer exists) or
                // more than one is reported as failure.
                handler.sendEmptyMessage(update == 1 ? 103 : 102);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader id says which cursor arrived: 1 for folders, 2 for history.
        int id = loader.getId();
        switch (id) {
            case 1:
                // No folders leaves both lists null, so updateGroupVisibility hides the picker and
                // saveBookmark keeps groupId.
                if (data == null || data.getCount() == 0) {
                    groupIds = null;
                    groupNames = null;
                } else {
                    groupIds = new ArrayList<Long>();
                    groupNames = new ArrayList<String>();
                    // Folder 1 always takes the first slot with a fixed label before the loaded
                    // rows, so spinner position 0 maps to id 1.
                    groupIds.add(1L);
                    groupNames.add(getResources().getString(2131821447));
                    data.moveToFirst();
                    do {
                        long id1 = data.getLong(0);
                        String title = data.getString(2);
                        // A folder stored under this internal marker title is shown with a
                        // localized name instead.
                        if (TextUtils.equals(title, "_readinglist_in_database_")) {
                            title = getString(2131821429);
                        }
                        groupIds.add(id1);
                        groupNames.add(title);
                    } while (data.moveToNext());
                    // This visibility is provisional; updateGroupVisibility below hides the picker
                    // again unless the page is in bookmark mode.
                    groupContainer.setVisibility(View.VISIBLE);
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(AppContextHolder.getAppContext(),
                            android.R.layout.simple_spinner_item, groupNames);
                    arrayAdapter.setDropDownViewResource(2131492917);
                    groupSpinner.setAdapter(arrayAdapter);
                    // The spinner starts on groupId's slot, e.g. the default groupId 1 is at index
                    // 0.
                    int i = groupIds.indexOf(groupId);
                    groupSpinner.setSelection(i);
                }
                // Recomputes visibility from mode and the fresh lists.
                updateGroupVisibility();
                break;
            case 2:
                // The first history result creates and wraps the adapter; later results only swap
                // in the new cursor.
                if (historyAdapter == null) {
                    historyAdapter = new HistoryAdapter(getActivity(), data);
                    listView.setAdapter(new WrappedExpandableListAdapter(historyAdapter));
                    // Expanding here happens after historyAdapter is set, so the expand listener
                    // sees the real row count.
                    listView.expandGroup(0);
                } else {
                    historyAdapter.swapCursor(data);
                }
            default:
                break;
        }
    }

    /**
     * Nothing is cleared here; the adapter and folder lists keep what the last onLoadFinished set.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
