/*
 * Hosts the download manager screen: four tabs (downloads, video, music, image) held by a
 * DownloadViewPager, each backed by a DownloadPage and its fragment. A DownloadManager2 listener
 * feeds the tabs. A full load is split by completion, private-folder membership and MIME type on a
 * background thread and then applied on the UI thread, while single status events update the
 * downloads tab and completion moves media items into their tab. A long press opens an ActionMode
 * run by EditModeCallback; contextBar and actionMode are non-null only while it lasts, and the
 * click handlers, title and select-all updates check them. Deletion goes through a confirmation
 * dialog and then DeleteDownloadsTask, which deletes in the background and reports afterwards.
 */
package miui.globalbrowser.download;

import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import miui.browser.permission.PermissionHandler;
import miui.browser.permission.PermissionHandlerProvider;
import miui.browser.permission.PermissionRequester;
import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.threadpool.BackgroundHandler;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.ui.BaseActivity;
import miui.globalbrowser.download2.DownloadItem;
import miui.globalbrowser.download2.helper.DownloadIdsHelper;
import miui.globalbrowser.download2.manager.DownloadManager2;
import miui.globalbrowser.download2.ui.DownloadPage;
import miui.globalbrowser.download2.ui.DownloadPagerHost;
import miui.globalbrowser.download2.ui.DownloadSelectable;
import miui.globalbrowser.download2.ui.DownloadViewPager;
import miui.globalbrowser.download2.ui.DownloadPageFactory;
import miui.globalbrowser.privatefolder.PrivateFolderAnimations;
import miui.globalbrowser.privatefolder.PrivateFolderHelper;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.support.app.AlertDialog;
import miui.support.app.EditActionMode;
import miui.support.internal.widget.ActionBarContainer;
import miui.support.internal.widget.ActionBarContextView;

public class DownloadManagementActivity extends BaseActivity implements DownloadSelectable.ItemActionListener, PermissionHandlerProvider {

    /**
     * contextBar is non-null only between onCreateActionMode, which sets it, and onDestroyActionMode, which clears
     * it. Click handlers treat it as the selection-mode flag.
     */
    private EditActionMode contextBar = null;
    /**
     * Set and cleared alongside contextBar by EditModeCallback; updateEditTitle does nothing while
     * it is null.
     */
    private ActionMode actionMode = null;
    /**
     * Created once in onCreate and reused for every selection session. Its constructor resets
     * contextBar to null.
     */
    private EditModeCallback editCallback;

    /**
     * Holds the DownloadViewPager found in onCreate. Every listener callback dereferences it, so
     * it must be assigned before registerDownloadListener runs.
     */
    public DownloadPagerHost pager;
    public DownloadTabLayout tabLayout;
    /**
     * Filled by initPages; index i of pages and index i of fragments describe the same tab.
     */
    public List<DownloadPage> pages = new ArrayList<>();
    public List<Fragment> fragments = new ArrayList<>();

    /**
     * Non-null only while the refresh guide is on screen; onBackPressed uses it to decide whether
     * back only closes the guide.
     */
    private View guideView;
    private ViewGroup guideContainer;
    private View handView;
    private View downView;
    /**
     * Asks for the storage permission that opening a picture or a video needs (FileIntentLauncher).
     */
    private PermissionRequester permissionHelper;

    /**
     * Returns the requester created in onCreate, or null if called before onCreate.
     */
    @Override
    public PermissionHandler getPermissionHandler() {
        return permissionHelper;
    }

    /**
     * The requester gets the first chance at the result; super handles it only when there is no
     * requester or the requester reports it as not its own.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionHelper == null || !permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissionHelper = new PermissionRequester(this);

        setContentView(getLayoutResId());

        // The layout from getLayoutResId must contain these IDs with these view types, since the
        // casts are unchecked.
        final DownloadViewPager pager = (DownloadViewPager) findViewById(R.id.download);
        // initPages must run before setListData and setAdapter, which take the page and fragment
        // lists it fills.
        initPages();
        pager.setListData(pages);
        this.pager = pager;
        pager.setOnActionListener(this);
        // The limit equals the page count, 4, which is more than the largest distance, 3, between
        // any two tabs.
        pager.setOffscreenPageLimit(fragments.size());
        pager.setAdapter(new DownloadViewPager.DownloadPagerAdapter(getFragmentManager(), fragments));

        DownloadTabLayout tabLayout = (DownloadTabLayout) findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(pager, 0);
        tabLayout.setOnTabSelectListener(new DownloadTabLayout.OnTabSelectListener() {
            @Override public void onTabSelected(int position) {
                // actionMode is set only between onCreateActionMode and onDestroyActionMode.
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        });
        this.tabLayout = tabLayout;

        editCallback = new EditModeCallback(this);

        // Runs after pager is assigned, since loadDownloads can trigger callbacks that use it.
        registerDownloadListener();
        applyEditModeStyle();
    }

    /**
     * Removes the listener added in registerDownloadListener so its callbacks no longer reach this
     * activity's pager, and starts hiding the refresh guide if it is still up.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterDownloadListener();
        hideRefreshGuide();
    }

    /**
     * While the guide is up, the first back press only hides it; the next one reaches super.
     */
    @Override
    public void onBackPressed() {
        if (guideView != null) {
            hideRefreshGuide();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected boolean isBackInterceptEnabled() {
        return true;
    }

    /**
     * Nulls the bundle keys under which the framework and support fragment managers save their
     * fragments, so a recreated activity restores no old fragments and initPages builds all four
     * pages afresh.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("android:support:fragments", null);
        outState.putParcelable("android:fragments", null);
    }

    /**
     * The local contextBar here is the context bar view, not the EditActionMode field of the same
     * name. The context bar and split bar are optional and are skipped when absent, but the title
     * view is used without a check, so the layout must provide it.
     */
    private void applyEditModeStyle() {
        int editModeColor = getResources().getColor(R.color.edit_mode_color);
        ColorDrawable backgroundColor = new ColorDrawable(editModeColor);

        ActionBarContextView contextBar = (ActionBarContextView) findViewById(R.id.miui_support__action_context_bar);
        if (contextBar != null) {
            contextBar.setNoSplitMenuHeight(
                    getResources().getDimensionPixelSize(R.dimen.edit_mode_bottom_height));
            contextBar.setSplitBackground(backgroundColor);
            contextBar.setBackgroundColor(getResources().getColor(R.color.download_list_bg));
        }

        ActionBarContainer container = (ActionBarContainer) findViewById(R.id.miui_support__split_action_bar);
        if (container != null) {
            container.setPrimaryBackground(backgroundColor);
            container.setSplitBackground(backgroundColor);
        }

        TextView titleText = (TextView) findViewById(miui.globalbrowser.ui.R.id.miui_support__action_bar_title);
        titleText.setTextColor(getResources().getColor(miui.globalbrowser.ui.R.color.action_title_color));
    }

    /**
     * Whatever this returns must contain R.id.download as a DownloadViewPager and R.id.tab_layout
     * as a DownloadTabLayout, which onCreate casts.
     */
    public int getLayoutResId() {
        return R.layout.download_management_layout;
    }

    /**
     * An IllegalStateException from adding the listener or loading is only printed, and the
     * refresh guide is offered either way.
     */
    public void registerDownloadListener() {
        try {
            DownloadManager2.getInstance().addListener(downloadListener);
            DownloadManager2.getInstance().loadDownloads();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        showRefreshGuide();
    }

    public void unregisterDownloadListener() {
        DownloadManager2.getInstance().removeListener(downloadListener);
    }

    public void initPages() {
        // Page order is fixed at index 0 downloads, 1 video, 2 music, 3 image, the roles
        // DownloadViewPager gives them. pages and fragments must stay parallel in that order.
        if (fragments.isEmpty()){
            DownloadPage page1 = DownloadPageFactory.createDownloadPage(this,null);
            DownloadPage page2 =DownloadPageFactory.createVideoPage(this,null);
            DownloadPage page3 = DownloadPageFactory.createMusicPage(this,null);
            DownloadPage page4 = DownloadPageFactory.createImagePage(this,null);

            pages.add(page1);
            pages.add(page2);
            pages.add(page3);
            pages.add(page4);

            fragments.add(page1.asFragment());
            fragments.add(page2.asFragment());
            fragments.add(page3.asFragment());
            fragments.add(page4.asFragment());
        }

    }

    /**
     * The preference flag is cleared as soon as it reads true, so the guide appears once and later
     * calls skip it. It is added to the window's decor view so it covers the whole window; tapping
     * it hides it.
     */
    private void showRefreshGuide(){
        if(KvPrefs.isDownListRefreshGuide()){
            KvPrefs.dismissDownListRefreshGuide();
            guideView = View.inflate(this,R.layout.refresh_guide_layout,null);
            handView = guideView.findViewById(R.id.hands_pic);
            downView = guideView.findViewById(R.id.down_pic);
            guideContainer = (ViewGroup) getWindow().getDecorView();
            guideContainer.addView(guideView);
            PrivateFolderAnimations.showViews(guideView, downView, handView);
            guideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideRefreshGuide();
                }
            });
        }
    }

    /**
     * Requires all three views, so calls before the guide was shown, or after guideView was
     * cleared, do nothing. Nulling guideView is what lets onBackPressed reach super again.
     */
    public void hideRefreshGuide(){
        if(guideView != null && downView !=null && handView != null) {
            PrivateFolderAnimations.hideViews(guideView,downView,handView);
            guideView.setClickable(false);
            guideView = null;
        }
    }

    /**
     * The listener to update download progress to the list view
     */
    private DownloadManager2.DownloadListener downloadListener = new DownloadManager2.DownloadListener() {
        @Override
        public void onStatusWaiting(int downloadId, int status, long totalSize, long downloadedSize, long speed) {
            LogUtil.d("MintBrowserDownload", "DownloadManagementActivity2 status_waiting");
            pager.getDownloadPage().onDownloadProgress(downloadId, status, totalSize, downloadedSize, speed);
        }

        @Override
        public void onProgressUpdate(int id, long speed, long totalSize, long downloadedSize, String title, String filePath, boolean redirect, boolean continueDownload) {
            DownloadItem item = new DownloadItem();
            if (speed < 0) {
                speed = 0;
            }

            item.setId(id);
            item.setSpeed(speed);
            item.setTotalSize(totalSize);
            item.setDownloadedSize(downloadedSize);
            item.setStatus(1);
            item.setTitle(title);
            item.setFilePath(filePath);
            item.setContinueDownload(continueDownload);

            pager.getDownloadPage().updateItem(item);
        }

        @Override
        public void onDownloadsChanged(List<DownloadItem> downloadList){
            refreshDownloadPage();
        }

        @Override
        public void onDownloadsLoaded(final List<DownloadItem> downloadList) {
            if (downloadList != null && downloadList.size() > 0) {
                BackgroundHandler.execute(new Runnable() {
                    @Override
                    public void run() {
                        final List<DownloadItem> videoData = new ArrayList<>();
                        final List<DownloadItem> imageData = new ArrayList<>();
                        final List<DownloadItem> musicData = new ArrayList<>();
                        final List<DownloadItem> downloadData = new ArrayList<>();
                            for (final DownloadItem item : downloadList) {
                            if (!item.isCompleted()) {
                                downloadData.add(item);
                                continue;
                            }
                            if (item.isCompleted() && !PrivateFolderHelper.isInFolder(item.getFilePath())) {
                                downloadData.add(item);
                            } else {
                                continue;
                            }
                            if (FileTypeUtils.isVideoMimeType(item.getMimeType())
                                    || FileTypeUtils.isHlsMimeType(item.getMimeType())) {
                                videoData.add(item);
                            } else if (FileTypeUtils.isImageMimeType(item.getMimeType())) {
                                imageData.add(item);
                            }
                            else if (FileTypeUtils.isAudioMimeType(item.getMimeType())) {
                                musicData.add(item);
                            }
                        }

                        Collections.sort(videoData);
                        Collections.sort(imageData);
                        Collections.sort(musicData);

                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pager.getDownloadPage().setData(downloadData);
                                pager.getVideoPage().setData(videoData);
                                pager.getImagePage().setData(imageData);
                                pager.getMusicPage().setData(musicData);
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onStatusComplete(int downloadId, int status, long totalSize, long downloadedSize, long speed) {
            LogUtil.d("MintBrowserDownload", "DownloadManagementActivity2 status_complete");
            DownloadManagementActivity.this.onDownloadComplete(downloadId, status, totalSize, downloadedSize, speed);
        }

        @Override
        public void onStatusPaused(int downloadId, int status, long totalSize, long downloadedSize, long speed) {
            LogUtil.d("MintBrowserDownload", "DownloadManagementActivity2 status_pause");
            pager.getDownloadPage().onDownloadProgress(downloadId, status, totalSize, downloadedSize, speed);
        }

        @Override
        public void onStatusError(int errorCode, int downloadId, int status, long totalSize, long downloadedSize, long speed) {
            LogUtil.d("MintBrowserDownload", "DownloadManagementActivity2 status_error" + status);
            pager.getDownloadPage().onDownloadProgress(downloadId, status, totalSize, downloadedSize, speed);
        }

        @Override
        public void onStatusDownloading(int downloadId, int status, long totalSize, long downloadedSize, long speed) {
            LogUtil.d("MintBrowserDownload", "DownloadManagementActivity2 status_downloading");
            pager.getDownloadPage().onDownloadProgress(downloadId, status, totalSize, downloadedSize, speed);
        }

        @Override
        public void onDownloadAdded(DownloadItem item) {
            DownloadManagementActivity.this.pager.getDownloadPage().addItem(item);
            DownloadManagementActivity.this.updateSelectAllButton();
        }

        @Override
        public void onDownloadRemoved(int downloadId) {
            for (DownloadPage page : DownloadManagementActivity.this.pager.getAllPage()) {
                page.removeItemById(downloadId);
            }
        }
    };

    /**
     * Does nothing unless the item is already in the downloads tab.
     */
    public void onDownloadComplete(int downloadId, int status, long totalSize, long downloadedSize, long speed) {
        // Items in the private folder are removed from the downloads tab and put in no media tab.
        // The redraw comes before that early return so the removal shows. Other items are inserted
        // at index 0 of the first matching tab, checked as image, then video or HLS, then audio.
        DownloadItem item = pager.getDownloadPage().findItemById(downloadId);
        if (item == null) {
            return;
        }
        item.setStatus(status);
        item.setTotalSize(totalSize);
        item.setDownloadedSize(downloadedSize);
        item.setSpeed(speed);

        boolean isPrivate = PrivateFolderHelper.isInFolder(item.getFilePath());
        if (isPrivate) {
            DownloadManagementActivity.this.pager.getDownloadPage().removeItem(item);
        }

        DownloadManagementActivity.this.pager.getDownloadPage().notifyDataChanged();

        if (isPrivate) {
            return;
        }

        if (FileTypeUtils.isImageMimeType(item.getMimeType())) {
            pager.getImagePage().insertItem(0, item);
        } else if (FileTypeUtils.isVideoMimeType(item.getMimeType()) || FileTypeUtils.isHlsMimeType(item.getMimeType())) {
            pager.getVideoPage().insertItem(0, item);
        } else if (FileTypeUtils.isAudioMimeType(item.getMimeType())) {
            pager.getMusicPage().insertItem(0, item);
        }
        updateSelectAllButton();
    }

    @Override
    public boolean onItemClick(int position, DownloadItem item, View view) {
        DownloadFileHelper.reportPageOperation("click_files", pager.getCurrentPage().getPageKey(), this);
        if (contextBar != null) {
            toggleItemSelection(item);
            updateSelectAllButton();
            updateEditTitle();
            return true;
        }
        return false;
    }

    @Override
    public boolean onItemLongClick(int position, DownloadItem item, View view) {
        if (contextBar == null) {
            startSupportActionMode(editCallback);
        }
        toggleItemSelection(item);
        updateEditTitle();
        updateSelectAllButton();
        return true;
    }

    /**
     * Safe before onCreate has assigned pager, when it does nothing.
     */
    public void refreshDownloadPage() {
        if (pager != null) {
            pager.getDownloadPage().notifyDataChanged();
        }
    }

    /**
     * Non-static, so it reaches the activity's fields directly; the activity field points at the
     * same outer instance and is used for the menu inflater and the delete dialog.
     */
    private class EditModeCallback implements ActionMode.Callback {

        private final DownloadManagementActivity activity;
        private MenuItem deleteMenuItem;

        public EditModeCallback(DownloadManagementActivity activity) {
            this.activity = activity;
            contextBar = null;
        }

        /**
         * deleteMenuItem is assigned in onCreateActionMode, so this must not run before it. toggleItemSelection
         * ensures that by requiring contextBar, which is set after the menu is inflated.
         */
        public void updateDeleteEnabled() {
            int size = pager.getCurrentPage().getSelectedDataList().size();
            if (size > 0) {
                deleteMenuItem.setEnabled(true);
            } else {
                deleteMenuItem.setEnabled(false);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            DownloadManagementActivity.this.actionMode = actionMode;
            String actionModeTitle = getEditTitle();
            if (!TextUtils.isEmpty(actionModeTitle)) {
                actionMode.setTitle(actionModeTitle);
            }
            
            activity.getMenuInflater().inflate(R.menu.download_edit_mode_menu, menu);
            deleteMenuItem = menu.findItem(R.id.delete_download);
            DownloadManagementActivity.this.contextBar = new EditActionMode(menu);
            if (DownloadManagementActivity.this.contextBar != null) {
                DownloadManagementActivity.this.contextBar.setButton(android.R.id.button1, android.R.string.cancel);
                DownloadManagementActivity.this.contextBar.setButton(android.R.id.button2, R.string.download_btn_select_all);
                // Text colors are applied on a later UI-thread turn, after onCreateActionMode has returned.
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        applyEditModeTextColors();
                    }
                });
            }
            // Shows the current page's checkboxes; the last session's end cleared its selection.
            DownloadManagementActivity.this.pager.enterEditMode();
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.delete_download) {
                activity.showDeleteConfirm(actionMode, true, pager.getSelectedDataList());
                actionMode.finish();
            } else if (itemId == android.R.id.button1) {
                actionMode.finish();
            } else if (itemId == android.R.id.button2) {
                toggleSelectAll(DownloadManagementActivity.this.isAllSelected());
            }

            return true;
        }

        /**
         * The button label names what the next tap will do: after selecting everything it reads
         * select none, and after clearing it reads select all.
         */
        private void toggleSelectAll(boolean isAllSelected) {
            if (!isAllSelected) {
                pager.getCurrentPage().selectAll();
                contextBar.setButton(android.R.id.button2, R.string.download_btn_select_none);
            } else {
                pager.getCurrentPage().deselectAll();
                contextBar.setButton(android.R.id.button2, R.string.download_btn_select_all);
            }
            updateEditTitle();
            updateDeleteEnabled();
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            pager.exitEditMode();
            DownloadManagementActivity.this.contextBar = null;
            DownloadManagementActivity.this.actionMode = null;
        }

        protected final String getEditTitle() {
            return getResources().getString(R.string.common_business_v5_edit_mode_title_empty);
        }

    }


    /**
     * Looks only at the tab currently showing, like every other selection check here.
     */
    private boolean isAllSelected() {
        return pager.getCurrentPage().isAllSelected();
    }

    /**
     * Does nothing without a pager or with a null or empty list. The "delete" report runs only
     * after the background task finishes and names the tab current at that moment.
     */
    public void deleteSelected(boolean deleteFiles, List<DownloadItem> downloadItems) {

        if (pager == null || downloadItems == null || downloadItems.size() == 0) {
            return;
        }

        ArrayList<Integer> downloadIds = new ArrayList<>();
        for (DownloadItem item: downloadItems) {
            downloadIds.add(item.getId());
        }
        new DeleteDownloadsTask(deleteFiles, new Runnable() {
            @Override
            public void run() {
                DownloadFileHelper.reportPageOperation("delete", pager.getCurrentPage().getPageKey(), DownloadManagementActivity.this);
            }
        }, downloadIds).execute();
    }

    /**
     * Posted from onCreateActionMode. The two button views and the title are looked up inside the
     * context bar view and used without null checks, so they must exist by the time this runs.
     */
    private void applyEditModeTextColors() {
        View actionBarView = findViewById(R.id.miui_support__action_context_bar);
        if (actionBarView != null) {
            int buttonColor = getResources().getColor(R.color.download_progressbar_color);
            // button1 and button2 are the cancel and select-all buttons added in onCreateActionMode.
            TextView cancelButton = ((TextView) actionBarView.findViewById(android.R.id.button1));
            cancelButton.setTextColor(buttonColor);

            TextView selectAllButton = ((TextView) actionBarView.findViewById(android.R.id.button2));
            selectAllButton.setTextColor(buttonColor);

            TextView title = (TextView) actionBarView.findViewById(android.R.id.title);
            title.setTextColor(getResources().getColor(R.color.action_title_color));
        }
    }

    /**
     * Runs on the task's background thread and passes the application context rather than the
     * activity.
     */
    private static void deleteDownloads(ArrayList<Integer> downloadIds, boolean deleteFiles) {
        DownloadManager2.getInstance().deleteDownloads(AppInfo.getAppContext(), downloadIds, deleteFiles);
    }

    /**
     * Deletes in doInBackground, then drops the IDs from DownloadIdsHelper. onPostExecute runs
     * onDone on the UI thread even when the ID list was empty and nothing was deleted.
     */
    private static class DeleteDownloadsTask extends AsyncTask<Void, Void, Void> {
        private boolean deleteFiles;
        private ArrayList<Integer> downloadIds;
        private Runnable onDone;

        DeleteDownloadsTask(boolean deleteFiles, Runnable onDone, ArrayList<Integer> downloadIds) {
            this.deleteFiles = deleteFiles;
            this.downloadIds = downloadIds;
            this.onDone = onDone;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (downloadIds.size() <= 0) {
                return null;
            }

            deleteDownloads(downloadIds, deleteFiles);
            DownloadIdsHelper.removeIds(downloadIds.toArray(new Integer[]{}));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (onDone != null) {
                onDone.run();
            }
        }
    }

    /**
     * An empty or null list shows nothing. Two or more items use the plural message with the
     * count, e.g. 3 picks the plural form for 3; one item uses the single-item text. With byItem
     * false the checkbox is hidden and files are always deleted; with byItem true files are
     * deleted only if the box is checked. Confirming ends any mode still open before deleting.
     */
    public void showDeleteConfirm(final ActionMode actionMode, final boolean byItem, final List<DownloadItem> downloadItems) {
        if (downloadItems == null || downloadItems.size() <= 0) {
            return;
        }

        View view = View.inflate(this, R.layout.dialog_content_view, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox);
        checkBox.setText(getResources().getString(R.string.download_dialog_confirm_delete_checkbox_message));
        String message;
        if (downloadItems.size() > 1) {
            message = getResources().getQuantityString(R.plurals.download_dialog_confirm_delete_downloads_message,
                    downloadItems.size(), downloadItems.size());
        } else {
            message = getString(R.string.download_dialog_confirm_delete_the_download_item_message);
        }
        TextView messageTextView = (TextView) view.findViewById(R.id.download_delete_dialog_message);
        messageTextView.setText(message);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.download_list_open_xl_ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                if (actionMode != null) {
                    actionMode.finish();
                }
                deleteSelected(!byItem || checkBox.isChecked(), downloadItems);
            }
        });
        builder.setView(view);

        if (!byItem) {
            checkBox.setVisibility(View.GONE);
        }
        builder.show();
    }

    /**
     * Zero selected uses the empty title. Otherwise String.format fills the plural form chosen for
     * size, e.g. 2 selected picks the form for 2 and passes 2 as the argument.
     */
    private void updateEditTitle() {
        if (actionMode == null) {
            return;
        }

        int size = pager.getCurrentPage().getSelectedDataList().size();
        String editTitle = String.format(
                size == 0 ? getResources().getString(R.string.common_business_v5_edit_mode_title_empty)
                        : getResources().getQuantityString(R.plurals.common_business_v5_edit_mode_title, size), size);
        actionMode.setTitle(editTitle);
    }

    /**
     * Acts only in selection mode and on the current tab, by item ID. updateDeleteEnabled follows
     * so Delete is enabled exactly while something is selected.
     */
    public void toggleItemSelection(DownloadItem item) {
        if (contextBar == null) {
            return;
        }

        if (pager.getCurrentPage().isItemSelected(item.getId())) {
            pager.getCurrentPage().deselectItem(item.getId());
        } else {
            pager.getCurrentPage().selectItem(item.getId());
        }
        editCallback.updateDeleteEnabled();
    }

    /**
     * Called after every change to the selection or the list, so the label stays on select none
     * exactly while all items of the current tab are selected.
     */
    public void updateSelectAllButton() {
        if (contextBar == null) {
            return;
        }

        if (isAllSelected()) {
            contextBar.setButton(android.R.id.button2, R.string.download_btn_select_none);
        } else {
            contextBar.setButton(android.R.id.button2, R.string.download_btn_select_all);
        }
    }

}
