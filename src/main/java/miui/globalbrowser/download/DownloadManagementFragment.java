/*
 * Shows downloads in a four-page pager (all downloads, video, music, image, in that order) and
 * keeps the pages in step with DownloadManager2 through one listener, which onCreateView registers
 * and onDestroyView removes. A full list load is split into per-type lists on a background thread,
 * then set on the pages on the UI thread. Live status and progress callbacks touch only the
 * download page; a completion also copies the item into its matching typed page. A long press
 * enters edit mode, where selection, select-all and the delete dialog act on the current page, and
 * the delete itself runs in DeleteTask. pagerHost, editMode and guideView are shared by all of
 * these paths, and pagerHost stays null until onCreateView runs.
 */
package miui.globalbrowser.download;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.threadpool.BackgroundHandler;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.fragment.BaseFragment;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.download2.DownloadItem;
import miui.globalbrowser.download2.helper.DownloadIdsHelper;
import miui.globalbrowser.download2.manager.DownloadManager2;
import miui.globalbrowser.download2.ui.DownloadPage;
import miui.globalbrowser.download2.ui.DownloadPageFactory;
import miui.globalbrowser.download2.ui.DownloadPagerHost;
import miui.globalbrowser.download2.ui.DownloadSelectable;
import miui.globalbrowser.download2.ui.DownloadViewPager;
import miui.globalbrowser.privatefolder.PrivateFolderAnimations;
import miui.globalbrowser.privatefolder.PrivateFolderHelper;
import miui.support.app.AlertDialogHelper;

/**
 * The pager calls back into onItemClick and onItemLongClick because onCreateView passes this
 * fragment to setOnActionListener.
 */
public class DownloadManagementFragment extends BaseFragment implements
        DownloadSelectable.ItemActionListener {

    /**
     * Assigned in onCreateView. Selecting any tab closes edit mode, so a selection never carries
     * over from one page to another.
     */
    public DownloadTabLayout tabLayout;

    /**
     * Non-null only while the refresh guide is showing. hideRefreshGuide clears it, and
     * onBackPressed uses that to decide whether a back press only dismisses the guide.
     */
    private View guideView;
    private View handsView;
    private View downArrowView;
    private ViewGroup rootLayout;
    private ViewStub titleStub;
    private ViewStub bottomStub;
    private View titleBar;
    private View bottomBar;
    private ImageView selectButton;
    private ImageView deleteButton;
    private TextView titleText;

    /**
     * Guards openEditMode and closeEditMode so each runs once per change. toggleItemSelection,
     * updateEditButtons and updateEditTitle do nothing while this is false.
     */
    private boolean editMode;

    /**
     * Filled together with fragments in the same order, so index i of both lists refers to the
     * same page.
     */
    private List<DownloadPage> pages = new ArrayList<>();//4个列表，下载 视频 音乐 图片

    private List<Fragment> fragments = new ArrayList<>();

    /**
     * The DownloadViewPager set in onCreateView. refreshDownloadPage, deleteItems, onVisible and
     * onInvisible check it for null, but the listener callbacks below dereference it directly.
     */
    public DownloadPagerHost pagerHost;

    /**
     * Receives every update from DownloadManager2. The status callbacks (waiting, paused,
     * downloading, error) all forward to the download page's onDownloadProgress, so the typed
     * pages never see intermediate states.
     */
    private DownloadManager2.DownloadListener downloadListener =
            new DownloadManager2.DownloadListener() {
                @Override
                public void onStatusWaiting(int downloadId, int status, long totalSize, long downloadedSize, long speed) {
                    LogUtil.d("MintBrowserDownload", "DownloadManagementActivity2 status_waiting");
                    pagerHost.getDownloadPage().onDownloadProgress(downloadId, status, totalSize, downloadedSize, speed);
                }

                @Override
                public void onProgressUpdate(int downloadId, long speed, long totalSize, long downloadedSize,
                        String title, String filePath, boolean redirect, boolean isContinueDownload) {
                    DownloadItem downloadItem = new DownloadItem();
                    downloadItem.setId(downloadId);
                    // A negative speed is shown as zero; for example, -1 becomes 0.
                    downloadItem.setSpeed(speed < 0 ? 0 : speed);
                    downloadItem.setTotalSize(totalSize);
                    downloadItem.setDownloadedSize(downloadedSize);
                    downloadItem.setStatus(1);
                    downloadItem.setTitle(title);
                    downloadItem.setFilePath(filePath);
                    downloadItem.setContinueDownload(isContinueDownload);
                    // Updates the row that onDownloadAdded added to the download page. The typed
                    // pages get items on completion in handleDownloadComplete, or when the full
                    // list loads.
                    pagerHost.getDownloadPage().updateItem(downloadItem);
                }

                @Override
                public void onDownloadsChanged(List<DownloadItem> list) {
                    // The list argument is ignored; only the download page is asked to redraw from
                    // the data it already holds.
                    refreshDownloadPage();
                }

                @Override
                public void onStatusComplete(int downloadId, int status, long totalSize, long downloadedSize, long speed) {
                    LogUtil.d("MintBrowserDownload", "DownloadManagementActivity2 status_complete");
                    handleDownloadComplete(downloadId, status, totalSize, downloadedSize, speed);
                }

                @Override
                public void onStatusPaused(int downloadId, int status, long totalSize, long downloadedSize, long speed) {
                    LogUtil.d("MintBrowserDownload", "DownloadManagementActivity2 status_pause");
                    pagerHost.getDownloadPage().onDownloadProgress(downloadId, status, totalSize, downloadedSize, speed);
                }

                @Override
                public void onDownloadRemoved(int downloadId) {

                    // Removal goes to every page, because a completed item can sit on the download
                    // page and on one typed page at the same time.
                    for (DownloadPage page : pagerHost.getAllPage()) {
                        page.removeItemById(downloadId);
                    }
                }

                @Override
                public void onDownloadsLoaded(final List<DownloadItem> list) {
                    // A null or empty list does nothing, so the pages keep whatever data they
                    // already had.
                    if (list != null && list.size() > 0) {
                        // The folder checks and sorting run off the UI thread. Only the final
                        // setData calls are posted back to the UI thread.
                        BackgroundHandler.execute(new Runnable() {
                            @Override
                            public void run() {
                                List<DownloadItem> videos = new ArrayList<>();
                                List<DownloadItem> images = new ArrayList<>();
                                List<DownloadItem> musics = new ArrayList<>();
                                List<DownloadItem> downloads = new ArrayList<>();
                                for (DownloadItem item : list) {

                                    // An unfinished item goes only to downloads. A completed item
                                    // in the private folder is left out of every list. Any other
                                    // completed item goes to downloads and to at most one typed
                                    // list, checked in order: video or HLS, then image, then
                                    // audio.
                                    if (!item.isCompleted()) {

                                        downloads.add(item);
                                    }else {
                                        if (item.isCompleted()) {
                                            //判断是不是私密item
                                            if (PrivateFolderHelper.isInFolder(item.getFilePath())) {
                                                continue;
                                            }
                                            downloads.add(item);
                                            if (FileTypeUtils.isVideoMimeType(item.getMimeType()) || FileTypeUtils
                                                    .isHlsMimeType(item.getMimeType())) {
                                                videos.add(item);
                                            } else if (FileTypeUtils.isImageMimeType(item.getMimeType())) {
                                                images.add(item);
                                            } else if (FileTypeUtils.isAudioMimeType(item.getMimeType())) {
                                                musics.add(item);
                                            }
                                        }
                                    }

                                }
                                // Only the typed lists are sorted, using DownloadItem's natural
                                // order. The downloads list keeps the order in which the manager
                                // delivered it.
                                Collections.sort(videos);
                                Collections.sort(images);
                                Collections.sort(musics);
                                ThreadUtils.postOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // All four lists are built in this run, so each page
                                        // receives a new list rather than a reused one.
                                        pagerHost.getDownloadPage().setData(downloads);

                                        pagerHost.getVideoPage().setData(videos);

                                        pagerHost.getImagePage().setData(images);

                                        pagerHost.getMusicPage().setData(musics);
                                    }
                                });
                            }
                        });
                    }
                }

                @Override
                public void onStatusDownloading(int downloadId, int status, long totalSize, long downloadedSize, long speed) {
                    LogUtil.d("MintBrowserDownload", "DownloadManagementActivity2 status_downloading");
                    pagerHost.getDownloadPage().onDownloadProgress(downloadId, status, totalSize, downloadedSize, speed);
                }

                @Override
                public void onDownloadAdded(DownloadItem downloadItem) {
                    // A new download appears only on the download page. It reaches a typed page
                    // later, through handleDownloadComplete. updateEditButtons refreshes the edit
                    // bar when edit mode is on.
                    pagerHost.getDownloadPage().addItem(downloadItem);
                    updateEditButtons();
                }

                @Override
                public void onStatusError(int extra, int downloadId, int status, long totalSize, long downloadedSize,
                        long speed) {
                    LogUtil.d("MintBrowserDownload", "DownloadManagementActivity2 status_error" + status);
                    pagerHost.getDownloadPage().onDownloadProgress(downloadId, status, totalSize, downloadedSize, speed);
                }
            };

    /**
     * Acts only on the current page, then refreshes the count in the title and the state of the
     * buttons.
     */
    private void toggleSelectAll(boolean needSelectAll) {
        if (needSelectAll) {
            pagerHost.getCurrentPage().selectAll();
        } else {
            pagerHost.getCurrentPage().deselectAll();
        }
        updateEditTitle();
        updateEditButtons();
    }

    /**
     * Returns early unless all three guide views exist. After hiding, guideView is null, so a
     * second call does nothing and onBackPressed no longer consumes back presses for the guide.
     */
    private void hideRefreshGuide() {
        if (guideView == null || downArrowView == null || handsView == null) {
            return;
        }
        PrivateFolderAnimations.hideViews(guideView, downArrowView, handsView);
        guideView.setClickable(false);
        guideView = null;
    }

    /**
     * Static so that the static DeleteTask can call it without holding a reference to the
     * fragment.
     */
    private static void removeDownloads(ArrayList<Integer> idArray,
            boolean deleteAllFiles) {
        DownloadManager2.getInstance().deleteDownloads(AppInfo.getAppContext(), idArray, deleteAllFiles);
    }

    public int getLayoutId() {
        return R.layout.download_management_fragment;
    }

    /**
     * The first setVisibility(VISIBLE) on each ViewStub inflates it and fires the inflate
     * listeners from initEditModeViews. Until then, titleText, selectButton and deleteButton are
     * null. Later calls show the inflated bars.
     */
    private void openEditMode() {
        if (!editMode) {
            editMode = true;
            pagerHost.enterEditMode();
            titleStub.setVisibility(View.VISIBLE);
            bottomStub.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the inflated bars through their stubs. The bars are not removed, so the next
     * openEditMode shows the same views again.
     */
    private void closeEditMode() {
        if (editMode) {
            editMode = false;
            pagerHost.exitEditMode();
            titleStub.setVisibility(View.GONE);
            bottomStub.setVisibility(View.GONE);
        }
    }

    /**
     * Only registers inflate listeners; the bars are built the first time openEditMode shows them.
     * It must run before openEditMode can be called, which onCreateView ensures.
     */
    private void initEditModeViews(View root) {
        titleStub = root.findViewById(R.id.edit_mode_title_stub);
        bottomStub = root.findViewById(R.id.edit_mode_bottom_stub);

        titleStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                titleBar = inflated;
                titleText = (TextView) titleBar.findViewById(R.id.edit_action_title);
                selectButton = (ImageView) titleBar.findViewById(R.id.edit_action_select);
                titleBar.findViewById(R.id.edit_action_cancel).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        closeEditMode();
                    }
                });
                selectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selects all when the current page is not fully selected; otherwise
                        // clears the selection.
                        toggleSelectAll(shouldSelectAll());
                    }
                });
            }
        });
        bottomStub.setOnInflateListener(new ViewStub.OnInflateListener() {

            @Override
            public void onInflate(ViewStub stub, View inflated) {
                bottomBar = inflated;
                deleteButton = (ImageView) bottomBar.findViewById(R.id.edit_action_delete);
                deleteButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Uses the pager's selected list and passes deleteAllFiles as true, so the
                        // dialog shows the checkbox that decides whether files are deleted as
                        // well.
                        showDeleteDialog(true, pagerHost.getSelectedDataList());
                    }
                });
            }
        });
    }

    /**
     * Runs only when no guide is showing and the stored flag allows it. The flag is dismissed
     * before the view is added, so hiding the guide at once does not bring it back on the next
     * onVisible.
     */
    private void showRefreshGuide() {
        if (guideView == null) {
            if (KvPrefs.isDownListRefreshGuide()) {
                KvPrefs.dismissDownListRefreshGuide();
                guideView = View.inflate(getActivity(), R.layout.refresh_guide_layout, null);
                handsView = guideView.findViewById(R.id.hands_pic);
                downArrowView = guideView.findViewById(R.id.down_pic);

                rootLayout.addView(guideView);
                PrivateFolderAnimations.showViews(guideView, downArrowView, handsView);
                guideView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideRefreshGuide();
                    }
                });
            }
        }
    }

    /**
     * Guarded by fragments.isEmpty(), so a second onCreateView reuses the same four pages instead
     * of adding four more. The order here must match the four tabs in DownloadTabLayout.
     */
    private void initPages() {
        if (fragments.isEmpty()) {
            DownloadPage downPage = DownloadPageFactory.createDownloadPage(getActivity(),null);
            DownloadPage videoPage = DownloadPageFactory.createVideoPage(getActivity(),null);
            DownloadPage musicPage = DownloadPageFactory.createMusicPage(getActivity(),null);
            DownloadPage imagePage = DownloadPageFactory.createImagePage(getActivity(),null);

            pages.add(downPage);
            pages.add(videoPage);
            pages.add(musicPage);
            pages.add(imagePage);

            fragments.add(downPage.asFragment());
            fragments.add(videoPage.asFragment());
            fragments.add(musicPage.asFragment());
            fragments.add(imagePage.asFragment());
        }
    }

    /**
     * True whenever at least one item on the current page is unselected.
     */
    private boolean shouldSelectAll() {
        return !pagerHost.getCurrentPage().isAllSelected();
    }

    /**
     * Flips the item's selection on the current page only. Callers refresh the title and buttons
     * afterwards.
     */
    private void toggleItemSelection(DownloadItem item) {
        if (!editMode) {
            return;
        }
        if (pagerHost.getCurrentPage().isItemSelected(item.getId())) {
            pagerHost.getCurrentPage().deselectItem(item.getId());
        } else {
            pagerHost.getCurrentPage().selectItem(item.getId());
        }
    }

    public void refreshDownloadPage() {
        if (pagerHost != null) {
            pagerHost.getDownloadPage().notifyDataChanged();
        }
    }

    /**
     * Returns early until both edit bars have been inflated. The delete button is enabled only
     * when the current page has at least one selected item.
     */
    private void updateEditButtons() {
        if (!editMode || selectButton == null || deleteButton == null) {
            return;
        }
        selectButton.setImageResource(
                shouldSelectAll()? R.drawable.download_edit_select_all:R.drawable.download_edit_select);
        //删除按钮是否可点击
        deleteButton.setEnabled(pagerHost.getCurrentPage().getSelectedDataList().size() > 0);
    }

    /**
     * With 0 selected, the title is the fixed empty-title string. With 3 selected, it is the
     * plural resource for quantity 3, formatted with 3.
     */
    private void updateEditTitle() {
        if (!editMode || titleText == null) {
            return;
        }
        int selected = pagerHost.getCurrentPage().getSelectedDataList().size();
        String titleTxt = String.format(
                selected == 0 ? getResources()
                        .getString(R.string.common_business_v5_edit_mode_title_empty)
                        : getResources()
                                .getQuantityString(R.plurals.common_business_v5_edit_mode_title,
                                        selected), selected);
        titleText.setText(titleTxt);
    }

//  点击下面的按钮删除 确认对话框
    public void showDeleteDialog(final boolean deleteAllFiles,
            final List<DownloadItem> downloadItems) {
        if (downloadItems == null || downloadItems.size() <= 0) {
            return;
        }
        final View dialogContentView = View.inflate(getActivity(),
                R.layout.dialog_content_view, null);
        final CheckBox checkBox = (CheckBox) dialogContentView.findViewById(R.id.checkbox);
        checkBox.setText(getResources()
                .getString(R.string.download_dialog_confirm_delete_checkbox_message));
        checkBox.setButtonDrawable(R.drawable.miui_support__btn_checkbox_light);
        String message = null;
        // More than one item uses the plural message with the count. Exactly one uses the
        // single-item message.
        if (downloadItems.size() > 1) {
            message = getResources().getQuantityString(
                    R.plurals.download_dialog_confirm_delete_downloads_message,
                    downloadItems.size(), new Object[]{
                            Integer.valueOf(downloadItems.size())});
        } else {
            message = getString(R.string.download_dialog_confirm_delete_the_download_item_message);
        }
        TextView textView = (TextView) dialogContentView.findViewById(R.id.download_delete_dialog_message);
        textView.setText(message);
        AlertDialogHelper.DialogBuilder builder = new AlertDialogHelper.DialogBuilder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.download_list_open_xl_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Edit mode closes before the delete starts, so the bars and the selection are
                // gone while DeleteTask runs.
                closeEditMode();
                deleteItems(!deleteAllFiles || checkBox.isChecked(), downloadItems);
            }
        });
        builder.setView(dialogContentView);
        if (!deleteAllFiles) {
            checkBox.setVisibility(View.GONE);
        }
        builder.show();
    }

    /**
     * The counterpart of registerListener. Without it, the manager would keep calling into a
     * fragment whose view has been destroyed.
     */
    public void unregisterListener() {
        DownloadManager2.getInstance().removeListener(downloadListener);
    }

    // 确定删除
    public void deleteItems(boolean deleteAllFiles,
            List<DownloadItem> downloadItems) {
        // Does nothing before the pager exists or when there is nothing to delete.
        if (pagerHost == null || downloadItems == null || downloadItems.size() == 0) {
            return;
        }
        ArrayList<Integer> idArray = new ArrayList<>();
        for (DownloadItem item : downloadItems) {
            idArray.add(Integer.valueOf(item.getId()));
        }
        // The deletion runs in the background. The report callback reads the current page key only
        // after the task finishes, so it names whichever tab is current at that moment.
        new DeleteTask(deleteAllFiles, new Runnable() {
            @Override
            public void run() {
                DownloadFileHelper.reportPageOperation("delete", pagerHost.getCurrentPage()
                .getPageKey(), getActivity());
            }
        }, idArray).execute(new Void[0]);
    }

    /**
     * Acts only on items already on the download page. The status, sizes and speed are written
     * into that same object, which is then inserted into a typed page, so both pages share one
     * object.
     */
    public void handleDownloadComplete(int downloadId, int status, long totalSize, long downloadedSize,
            long speed) {
        DownloadItem downloadItem = pagerHost.getDownloadPage().findItemById(downloadId);
        if (downloadItem == null) {
            return;
        }
        downloadItem.setStatus(status);
        downloadItem.setTotalSize(totalSize);
        downloadItem.setDownloadedSize(downloadedSize);
        downloadItem.setSpeed(speed);

        // A completed file in the private folder is taken off the download page and is never added
        // to a typed page, matching the filtering in onDownloadsLoaded.
        boolean isPrivate = PrivateFolderHelper.isInFolder(downloadItem.getFilePath());
        if (isPrivate) {
            pagerHost.getDownloadPage().removeItem(downloadItem);
        }
        // Redraws after the possible removal, so the private item disappears before the method
        // returns.
        pagerHost.getDownloadPage().notifyDataChanged();
        if (isPrivate) {
            return;
        }
        //负责2，3，4页
        if (FileTypeUtils.isImageMimeType(downloadItem.getMimeType())) {
            pagerHost.getImagePage().insertItem(0, downloadItem);
        } else if (FileTypeUtils.isVideoMimeType(downloadItem.getMimeType()) ||
                FileTypeUtils
                .isHlsMimeType(downloadItem.getMimeType())) {
            pagerHost.getVideoPage().insertItem(0, downloadItem);
        } else if (FileTypeUtils.isAudioMimeType(downloadItem.getMimeType())) {
            pagerHost.getMusicPage().insertItem(0, downloadItem);
        }
        updateEditButtons();
    }

    public void registerListener() {
        // addListener runs before loadDownloads so the list callback reaches this listener.
        // An IllegalStateException is only printed, and the pages stay empty.
        try {
            DownloadManager2.getInstance().addListener(downloadListener);
            DownloadManager2.getInstance().requestDownloadList();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * The pages are created before setListData, and pagerHost is assigned before registerListener,
     * because the listener callbacks dereference pagerHost. The offscreen limit equals the page
     * count (4), so every page stays alive. The adapter must be set before setupWithViewPager,
     * which checks that it has exactly four pages.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        rootLayout = root.findViewById(R.id.download_root);
        DownloadViewPager pager = root.findViewById(R.id.download);

        initPages();
        pager.setListData(pages);
        pagerHost = pager;
        pager.setOnActionListener(this);
        pager.setOffscreenPageLimit(fragments.size());

        DownloadViewPager.DownloadPagerAdapter adapter = new DownloadViewPager.DownloadPagerAdapter(getChildFragmentManager(),
                fragments);
        pager.setAdapter(adapter);
        tabLayout = root.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(pager,0);
        tabLayout.setOnTabSelectListener(new DownloadTabLayout.OnTabSelectListener() {
            @Override
            public void onTabSelected(int position) {
                closeEditMode();//切换Tab 退出编辑模式
            }
        });
        initEditModeViews(root);
        registerListener();
        return root;
    }

    /**
     * Removes the listener so that manager callbacks stop reaching a destroyed view. pagerHost
     * itself stays assigned.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterListener();
        hideRefreshGuide();
    }


    /**
     * Returns true when the press was consumed. The guide is dismissed first; edit mode is closed
     * only on a later press.
     */
    public boolean onBackPressed() {
        if (guideView != null) {
            hideRefreshGuide();
            return true;
        }
        if (editMode) {
            closeEditMode();
            return true;
        }

        return false;
    }

    /**
     * Marks the current page as hidden, leaves edit mode and hides the guide. Nothing happens
     * before the view exists.
     */
    @Override
    protected void onInvisible() {
        if (pagerHost != null) {
            pagerHost.getCurrentPage().asFragment().setUserVisibleHint(false);
            closeEditMode();
            hideRefreshGuide();
        }
    }

    /**
     * Marks the current page as visible and may show the one-time refresh guide.
     */
    @Override
    protected void onVisible() {
        if (pagerHost != null) {
            pagerHost.getCurrentPage().asFragment().setUserVisibleHint(true);
            showRefreshGuide();
        }
    }

    /**
     * Deletes the downloads on a background thread, then runs onFinished on the UI thread in
     * onPostExecute.
     */
    private static class DeleteTask extends AsyncTask<Void, Void, Void> {

        private boolean deleteFiles;
        private ArrayList<Integer> ids;
        private Runnable onFinished;

        DeleteTask(boolean deleteAllFiles, Runnable onFinished, ArrayList<Integer> idArray) {
            deleteFiles = deleteAllFiles;
            ids = idArray;
            this.onFinished = onFinished;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // With no ids, nothing is removed, but onPostExecute still runs onFinished.
            if (ids.size() <= 0) {
                return null;
            }
            removeDownloads(ids, deleteFiles);
            // Runs after the manager delete, taking the same ids out of DownloadIdsHelper.
            DownloadIdsHelper.removeIds(ids
                    .toArray(new Integer[0]));
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (onFinished != null) {
                onFinished.run();
            }
        }
    }

    @Override
    public boolean onItemLongClick(int position, DownloadItem data, View view) {
        // Edit mode starts first; leaving it last time cleared the selection, which leaves the
        // long-pressed item as the only one selected.
        openEditMode();//进入编辑模式
        toggleItemSelection(data);//选中
        updateEditTitle();//重置标题
        updateEditButtons();//重置按钮状态
        return true;
    }

    @Override
    public boolean onItemClick(int position, DownloadItem data, View view) {
        // The click is reported in either mode.
        DownloadFileHelper.reportPageOperation("click_files",  pagerHost.getCurrentPage()
                .getPageKey(), getActivity());
        // In edit mode, a click toggles the item and is consumed. Otherwise the method returns
        // false and the click is left unhandled here.
        if (editMode) {
            toggleItemSelection(data);//选中
            updateEditButtons();
            updateEditTitle();
            return true;
        } else {
            return false;
        }
    }

}
