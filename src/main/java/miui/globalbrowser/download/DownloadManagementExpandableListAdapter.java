/*
 * Shows download tasks in a sectioned list: an optional top-site row, an in-process header with
 * ongoing tasks or an empty tip, then a completed header with finished tasks or an empty tip.
 * setTasks stores the task list and reloadItems snapshots it, builds sections on a background
 * thread through buildSections, and swaps them into displayItems on the main thread. convert and
 * convertHead bind rows by view type. Progress callbacks go through updateTaskView and
 * updateTaskState, which patch rows found by an ItemViewFinder and write the new values into the
 * DownloadItem objects held in displayItems. The editMode flag and the selectedIds set drive the
 * checkboxes.
 */
package miui.globalbrowser.download;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chad.library.adapter.base.BaseSectionMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import androidx.core.content.ContextCompat;
import miui.globalbrowser.common.threadpool.BackgroundHandler;
import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.img.ImageSource;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.download2.NetworkStatus;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.config.RemoteConfigManager;
import miui.globalbrowser.common_business.components.api.ProgressFeature;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.download2.DownloadItem;
import miui.globalbrowser.download2.DownloadSection;
import miui.globalbrowser.download2.helper.DownloadIdsHelper;
import miui.globalbrowser.download2.manager.DownloadManager2;

/**
 * View types used here are 1 for a task row, 2 for an empty tip and 3 for the top-site row; header
 * sections come from the DownloadSection constructor that takes a boolean and are bound by
 * convertHead.
 */
public class DownloadManagementExpandableListAdapter
extends BaseSectionMultiItemQuickAdapter<DownloadSection, BaseViewHolder> implements ProgressFeature {
    /**
     * Set only by enterEditMode and exitEditMode; while true, bound rows show a checkbox and
     * ongoing rows hide their status button.
     */
    private boolean editMode = false;
    /**
     * Task ids, not positions, so a selection survives rebinds and reloads; cleared only through
     * clearSelection.
     */
    private Set<Integer> selectedIds = new HashSet<>();
    /**
     * Sections currently shown; reloadItems replaces their contents on the main thread, and
     * setTasks hands this same list to setNewData.
     */
    private List<DownloadSection> displayItems = new ArrayList<>();
    /**
     * Last list passed to setTasks, kept by reference; reloadItems copies it before building
     * sections off the main thread.
     */
    private List<DownloadItem> tasks = new ArrayList<>();
    // Top site feature fields
    private boolean topSiteEnabled;
    /**
     * Replaced in loadTopSites on a background thread with the parsed remote JSON; buildSections
     * reads it to decide whether a top-site row is added.
     */
    private List<DownloadTopSiteView.DownloadTopSiteInfo> topSiteInfos = new ArrayList<>();
    /**
     * Created on first need and reused by every holder of view type 3.
     */
    private DownloadTopSiteView topSiteView;
    protected Context context;

    /**
     * Passes the header layout and no initial data to super. Registering under ProgressFeature
     * lets ObserverManager deliver onTopSiteSwitchChanged to this adapter.
     */
    public DownloadManagementExpandableListAdapter(Context context) {
        super(R.layout.download_list_item_title, null);
        this.context = context;
        ObserverManager.register(ProgressFeature.class, this);
    }

    /**
     * Text renderer for download item status.
     * */
    private String getStatusText(int status, long speed, int usedTime) {

        // Status values not listed in the switch give an empty string. Example: status 1 with
        // speed 0 gives the wait-connect text, while status 1 with speed 2048 gives the formatted
        // speed; statuses 6 and 2 share the pause text.
        String text = "";
        switch (status) {
            case 0:
                text = context.getString(R.string.download_status_pending);
                break;
            case 1:
                if (speed > 0) {
                    text = formatSpeed(speed);
                } else {
                    text = context.getString(R.string.download_wait_connect);
                }
                break;
            case 3:
                text = context.getString(R.string.download_completed);
                break;
            case 4:
                text = context.getString(R.string.download_status_failed);
                break;
            case 6:
                // fall through
            case 2:
                text = context.getString(R.string.download_pause_download);
                break;
        }

        return text;
    }

    /**
     * Size is formatted by FileTypeUtils with two decimal places and then given a per-second
     * suffix.
     */
    private String formatSpeed(long speed) {
        String sizeText = FileTypeUtils.formatFileSize(speed, 2);
        if (speed < 1024 * 1024L || speed >= 10 * 1024 * 1024L) {
            sizeText = sizeText + "/s";
        } else {
            sizeText = sizeText + "/s";
        }
        return sizeText;
    }

    /**
     * Produces "downloaded/total", with each side formatted to two decimal places.
     */
    private String formatProgress(long downloadSize, long totalSize) {
        StringBuffer sb = new StringBuffer(FileTypeUtils.formatFileSize(downloadSize, 2));
        sb.append('/').append(FileTypeUtils.formatFileSize(totalSize, 2));
        return sb.toString();
    }

    /**
     * A null previous item means nothing is stored yet, so the row is refreshed. Otherwise only
     * one case is skipped: both statuses are 1 and the new speed is 0. Example: prev 1, new 1 at
     * speed 0 returns false; new 1 at speed 500 returns true.
     */
    private boolean needsUpdate(DownloadItem task, DownloadItem prevTask) {
        if (prevTask == null) {
            return true;
        }
        return (task.getStatus() == prevTask.getStatus()) && task.getStatus() == 1 && task.getSpeed() == 0 ? false : true;
    }

    /**
     * Copies live progress fields into the DownloadItem held in displayItems, so a later full bind
     * shows current values; passing the same object twice is a no-op.
     */
    private void copyTaskState(DownloadItem src, DownloadItem dst) {
        if (src == null || dst == null || src == dst) {
            return;
        }
        dst.setSpeed(src.getSpeed());
        dst.setTotalSize(src.getTotalSize());
        dst.setDownloadedSize(src.getDownloadedSize());
        dst.setStatus(src.getStatus());
        dst.setTitle(src.getTitle());
        dst.setFilePath(src.getFilePath());
        dst.setContinueDownload(src.isContinueDownload());
    }

    /**
     * A negative total is clamped to 0, and an unknown total or an empty download shows 0. The
     * multiply by 100L is done in long arithmetic before the divide; for example, 750 of 3000
     * gives 75000 / 3000 = 25.
     */
    private void updateProgress(DownloadItem task, DownloadItemView itemView) {
        long totalSize = task.getTotalSize();
        if (totalSize < 0) {
            totalSize = 0L;
        }
        long currentSize = task.getDownloadedSize();
        int progress = 0;
        if (totalSize > 0 && currentSize > 0) {
            progress = (int)(currentSize * 100L / totalSize);
        }
        itemView.setProgress(progress);
    }

    /**
     * Linear scan of the displayed sections; headers, empty tips and the top-site row have a null
     * item and are skipped. The first match wins.
     */
    private DownloadItem findTaskById(int taskId) {
        for (DownloadSection task : this.displayItems) {
            if (task.item == null || taskId != task.item.getId()) continue;
            return task.item;
        }
        return null;
    }

    /**
     * The extension's video icon serves as both placeholder and error drawable, and the corner
     * radius of 4dp is converted to pixels for ImageLoader.
     */
    private void loadThumbnail(final DownloadItemView itemView, String extension, Object thumbnailData) {
        final Drawable defaultDrawable = ContextCompat.getDrawable(this.context, FileTypeUtils.getVideoIcon(extension));
        ImageLoader.load(thumbnailData, itemView.getIcon(), defaultDrawable, defaultDrawable, (int)DensityUtils.dpToPx(4.0f), new RequestListener<Drawable>(){

            // Returning false lets the image loader still put the resource into the view after
            // this callback.
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // The video triangle is hidden before every bind and shown
                // only when a real thumbnail loads. A failed load keeps the default icon without
                // it.
                itemView.setVideoTriangleVisible(View.VISIBLE);
                return false;
            }

            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }
        });
    }

    /**
     * Maps task status to a status-icon code. Status 3 hides the progress bar and the button
     * instead, and unlisted statuses leave the view untouched. Null views are ignored because
     * finder lookups can miss.
     */
    private void updateStatusButton(DownloadItemView item, int status) {
        if (item == null) {
            return;
        }
        switch (status) {
            case 4: {
                item.setStatusIcon(3);
                break;
            }
            case 0: {
                item.setStatusIcon(1);
                break;
            }
            case 1: {
                item.setStatusIcon(1);
                break;
            }
            case 6: {
                item.setStatusIcon(4);
                break;
            }
            case 2: {
                item.setStatusIcon(4);
                break;
            }
            case 3: {
                item.setProgressBarVisible(View.GONE);
                item.setStatusBtnVisible(View.GONE);
                break;
            }
        }
    }

    /**
     * Synchronized on the adapter, so background builds started by back-to-back reloadItems calls
     * run one at a time. With no tasks, only the top-site row (if any) is returned, with no
     * headers. Example: two ongoing and no finished tasks give header, item, item, header, empty
     * tip, after the optional top-site row.
     */
    private synchronized List<DownloadSection> buildSections(List<DownloadItem> tasks) {
        ArrayList<DownloadSection> sections = new ArrayList<DownloadSection>();
        if (this.topSiteEnabled && this.topSiteInfos != null && !this.topSiteInfos.isEmpty()) {
            sections.add(new DownloadSection(null, "", 3));
        }
        if (tasks.size() == 0) {
            return sections;
        }
        ArrayList<DownloadItem> ongoingTasks = new ArrayList<DownloadItem>();
        ArrayList<DownloadItem> finishedTasks = new ArrayList<DownloadItem>();
        for (DownloadItem task : tasks) {
            if (task.isCompleted()) {
                finishedTasks.add(task);
                continue;
            }
            ongoingTasks.add(task);
        }
        // Both groups are ordered by DownloadItem's own compareTo, so row order within a section
        // depends on that class.
        Collections.sort(ongoingTasks);
        Collections.sort(finishedTasks);

        sections.add(new DownloadSection(context.getResources().getString(R.string.download_in_process), true));
        if (ongoingTasks.size() == 0) {
            sections.add(new DownloadSection(null, this.context.getResources().getString(R.string.download_list_no_items_tip), 2));
        } else {

            for (DownloadItem task : ongoingTasks) {
                sections.add(new DownloadSection(task, "", 1));
            }
        }

        // header: finished
        sections.add(new DownloadSection(context.getResources().getString(R.string.download_completed), true));

        if (finishedTasks.size() == 0) {
            sections.add(new DownloadSection(null, this.context.getResources().getString(R.string.download_list_no_items_tip), 2));
        } else {
            for (DownloadItem task : finishedTasks) {
                sections.add(new DownloadSection(task, "", 1));
            }
        }
        return sections;
    }

    /**
     * Rows are recycled, so every visual property set for one state is reset in the other branch.
     * The tag carries the task id, and the first thumbnail from FileTypeUtils may be replaced
     * below for APK and video files.
     */
    private void bindDownloadItem(BaseViewHolder holder, DownloadSection downloadSection) {
        if (holder == null || downloadSection == null) {
            return;
        }
        final DownloadItem item = downloadSection.item;
        if (item == null) {
            return;
        }
        final long itemId = item.getId();
        boolean isCompleted = item.isCompleted();
        DownloadItemView itemView = (DownloadItemView)holder.itemView;
        itemView.setTag(item.getId());
        String extension = item.getFileExtension();
        String originTitle = item.getTitle();
        itemView.setTitle(TextUtils.isEmpty(originTitle) ? this.context.getString(R.string.download_unknown_title) : originTitle);
        FileTypeUtils.loadThumbnail(itemView.getIcon(), item.getUrl(), item.getFilePath(), item.getFileName(), extension);
        itemView.setVideoTriangleVisible(View.GONE);
        if (isCompleted) {
            itemView.setDownloadReddot(DownloadIdsHelper.hasRedDot(item.getId()) ? View.VISIBLE : View.GONE);
            itemView.setStatusInfo(item.getSizeText());
            itemView.setProgressBarVisible(View.GONE);
            itemView.setStatusBtnVisible(View.GONE);
            itemView.setSubTitleVisible(View.GONE);
            itemView.setStatusInfoColor(R.color.download_status_normal_color);
            // Completed APKs are loaded by file path, with the APK drawable as both placeholder
            // and error.
            if ("apk".equalsIgnoreCase(extension)) {
                ImageLoader.load(new ImageSource(item.getFilePath()), itemView.getIcon(), R.drawable.file_type_apk, R.drawable.file_type_apk, (int)DensityUtils.dpToPx(4.0f));
            } else if (FileTypeUtils.isVideoMimeType(item.getMimeType()) || FileTypeUtils.isHlsMimeType(item.getMimeType())) {
                // For completed videos the task key is preferred over a file Uri. When neither is
                // set, the thumbnail chosen by FileTypeUtils stays.
                Object data = null;
                if (!TextUtils.isEmpty(item.getTaskKey())) {
                    data = item.getTaskKey();
                } else if (!TextUtils.isEmpty(item.getFilePath())) {
                    data = Uri.fromFile(new File(item.getFilePath()));
                }
                if (data != null) {
                    this.loadThumbnail(itemView, extension, data);
                }
            }
        } else {
            // Ongoing videos only get a thumbnail when a task key exists, since the file may still
            // be incomplete on disk.
            if ((FileTypeUtils.isVideoMimeType(item.getMimeType()) || FileTypeUtils.isHlsMimeType(item.getMimeType())) && 
                !TextUtils.isEmpty(item.getTaskKey())) {
                this.loadThumbnail(itemView, extension, item.getTaskKey());
            }

            // In edit mode the status button is hidden so the row shows only the
            // checkbox.
            if (this.editMode) {
                itemView.setStatusBtnVisible(View.GONE);
            } else {
                itemView.setStatusBtnVisible(View.VISIBLE);
            }
            itemView.setDownloadReddot(View.GONE);
            itemView.setProgressBarVisible(View.VISIBLE);
            itemView.setSubTitleVisible(View.VISIBLE);
            itemView.setSubTitle(formatProgress(item.getDownloadedSize(), item.getTotalSize()));
            itemView.setStatusInfo(getStatusText(item.getStatus(), item.getSpeed(), -1));
            if (item.getStatus() == 4) {
                itemView.setStatusInfoColor(R.color.download_status_error_color);
            } else {
                itemView.setStatusInfoColor(R.color.download_status_normal_color);
            }

            updateStatusButton(itemView, item.getStatus());
            // A new listener is set on every bind. It reads item.getStatus() at click time, so the
            // status written by updateTaskState or copyTaskState decides the action: 0 and 1
            // pause, 6 and 2 resume, and 4 retries. Resume and retry show a toast instead when
            // there is no network, and other statuses do nothing.
            itemView.getStatusButton().setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    if (0 == item.getStatus() || 1 == item.getStatus()) {
                        DownloadManager2.getInstance().pauseTask(context, (int)itemId);
                    } else if (6 == item.getStatus() || 2 == item.getStatus()) {
                        if (NetworkStatus.isNetworkConnected(context)) {
                            DownloadManager2.getInstance().resumeTask(context, (int)itemId, true);
                        } else {
                            SafeToast.makeText(context, R.string.download_retry_after_network_available, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (4 == item.getStatus()) {
                            if (NetworkStatus.isNetworkConnected(context)) {
                                // The retry request carries a fresh DownloadItem that holds only
                                // the task id.
                                DownloadItem task = new DownloadItem();
                                task.setId((int)itemId);
                                ArrayList<DownloadItem> tasks = new ArrayList<DownloadItem>();
                                tasks.add(task);
                                DownloadManager2.getInstance().retryTasks(context, tasks);
                            } else {
                                SafeToast.makeText(context, R.string.download_retry_after_network_available, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });
            updateProgress(item, itemView);
        }

        // Applied to both completed and ongoing rows, with the checked state read from selectedIds
        // by task id.
        if (editMode) {
            itemView.setCheckboxVisible(true);
            itemView.setChecked(isSelected((int)itemId));
        } else {
            itemView.setCheckboxVisible(false);
        }
    }

    /**
     * Does nothing when edit mode is already off. It clears the selection before the full refresh
     * so rebound rows drop their checkboxes unticked.
     */
    public void exitEditMode() {
        if (!editMode)return;
        editMode = false;
        clearSelection();
        super.notifyDataSetChanged();
    }

    /**
     * Adds the id of every task row in displayItems. It does not notify the adapter, so bound
     * checkboxes change only on the next refresh.
     */
    public void selectAll() {
        for (DownloadSection section : this.displayItems) {
            
            DownloadItem item = section.item;
            if (item == null) continue;
            this.selectedIds.add(item.getId());
        }
    }

    /**
     * Compares counts only: the number of selected ids against the size of the list last passed to
     * setTasks.
     */
    public boolean isAllSelected() {
        return this.selectedIds.size() == this.tasks.size();
    }

    /**
     * Returned in display order and drawn from displayItems, so a selected id with no displayed
     * row is not included.
     */
    public List<DownloadItem> getSelectedTasks() {
        ArrayList<DownloadItem> selected = new ArrayList<DownloadItem>();
        for (int i = 0; i < this.displayItems.size(); ++i) {
            DownloadItem item = displayItems.get(i).item;
            if (item == null) continue;
            if (!selectedIds.contains(item.getId())) continue;
            selected.add(item);
        }
        return selected;
    }

    /**
     * The empty row's text is the section title, which buildSections fills with the no-items tip.
     */
    private void bindEmptyItem(BaseViewHolder holder, DownloadSection section) {
        if (holder == null || section == null) return;
        holder.setText(R.id.item_empty, section.title);
    }

    @Override
    public void onTopSiteSwitchChanged() {
        this.loadTopSites();
    }

    /**
     * Built with the top-site list held at first creation, then returned unchanged on later calls.
     */
    private View getTopSiteView() {
        if (this.topSiteView == null) {
            this.topSiteView = new DownloadTopSiteView(this.context);
            this.topSiteView.setDownloadTopSiteData(this.topSiteInfos);
        }
        return this.topSiteView;
    }

    /**
     * Reads the remote switch and JSON on a background thread. When the switch is on, Gson parses
     * the JSON into top-site entries through a TypeToken, and reloadItems is posted to the main
     * thread so buildSections adds the top-site row.
     */
    public void loadTopSites() {
        BackgroundHandler.execute(new Runnable(){

            @Override
            public void run() {
                topSiteEnabled = RemoteConfigManager.getInstance().isTopSiteEnabled();
                if (!topSiteEnabled) {
                    return;
                }
                topSiteInfos = (List)new Gson().fromJson(RemoteConfigManager.getInstance().getTopSitesJson(), new TypeToken<List<DownloadTopSiteView.DownloadTopSiteInfo>>(){

                }.getType());
                ThreadUtils.postToMainThread(new Runnable(){

                    @Override
                    public void run() {
                        reloadItems();
                    }
                });
            }
        });
    }

    /**
     * Only DownloadItem data is handled. In edit mode a click only toggles the row checkbox. A
     * completed image opens a gallery of every completed image in display order, starting at the
     * clicked one. Otherwise the file opens when it is video, HLS or has status 3, so other
     * ongoing tasks ignore the click.
     */
    public void onItemClicked(View view, Object data) {
        if (data == null) return;
        if (!(data instanceof DownloadItem)) {
            return;
        }
        DownloadItem task = (DownloadItem)data;
        if (editMode && view instanceof DownloadItemView) {
            DownloadItemView itemView = (DownloadItemView)view;
            itemView.toggleCheckbox();
            return;
        }
        if (FileTypeUtils.isImageMimeType(task.getMimeType()) && 3 == task.getStatus()) {
            ArrayList<DownloadItem> list = new ArrayList<DownloadItem>();
            for (DownloadSection sec : this.displayItems) {
                DownloadItem item = sec.item;
                if (item == null) continue;
                if (!FileTypeUtils.isImageMimeType(item.getMimeType()) || 3 != item.getStatus()) continue;
                list.add(item);
            }
            DownloadFileHelper.showImageGallery(this.context, list, task);
            return;
        }
        if (FileTypeUtils.isVideoMimeType(task.getMimeType()) || FileTypeUtils.isHlsMimeType(task.getMimeType()) || !(task.getStatus() != 3)) {
            DownloadFileHelper.openFileWithPolicy(this.context, task, task.getStatus());
        }
    }

    /**
     * Task rows are built in code as DownloadItemView. The top-site type reuses the single shared
     * view, empty tips are inflated from their layout, and any other type, such as headers, goes
     * to super.
     */
    @Override
    protected BaseViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1: {
                return new BaseViewHolder(new DownloadItemView(this.context));
            }
            case 3: {
                return new BaseViewHolder(this.getTopSiteView());
            }
            case 2: {
                return new BaseViewHolder(this.getItemView(R.layout.download_list_item_empty, parent));
            }
        }
        return super.onCreateDefViewHolder(parent, viewType);
    }

    /**
     * Does nothing when already in edit mode; the full refresh makes every row rebind with a
     * checkbox.
     */
    public void enterEditMode() {
        if (editMode) return;
        editMode = true;
        super.notifyDataSetChanged();
    }

    public void refreshList() {
        super.notifyDataSetChanged();
    }

    /**
     * Clears the current download item selection.
     */
    public void clearSelection() {
        selectedIds.clear();
    }

    public boolean isSelected(int taskId) {
        return this.selectedIds.contains(taskId);
    }

    public void selectItem(int taskId) {
        this.selectedIds.add(taskId);
    }

    /**
     * A null list is ignored. The list is kept by reference, the adapter is pointed at
     * displayItems, and the sections are then rebuilt asynchronously.
     */
    public void setTasks(List<DownloadItem> tasks) {
        if (tasks == null) return;
        this.tasks = tasks;
        this.setNewData(this.displayItems);
        this.reloadItems();
    }

    public void deselectItem(int taskId) {
        this.selectedIds.remove(taskId);
    }

    /**
     * Updates the row only when the finder returns a view for this id, then writes the new values
     * into every matching DownloadItem in displayItems so later binds agree. Progress bar and
     * subtitle are not touched here; updateTaskView does that.
     */
    public void updateTaskState(int taskId, int state, long totalSize, long currentSize, long speed, ItemViewFinder finder) {
        DownloadItemView taskView = (DownloadItemView)finder.findItemView(taskId);
        if (taskView != null) {
            taskView.setStatusInfo(this.getStatusText(state, speed, -1));
            if (state == 4) {
                taskView.setStatusInfoColor(R.color.download_status_error_color);
            } else {
                taskView.setStatusInfoColor(R.color.download_status_normal_color);
            }
            this.updateStatusButton(taskView, state);
        }

        for (int i = 0; i < this.displayItems.size(); ++i) {
            DownloadItem task = this.displayItems.get(i).item;
            if (task == null || taskId != task.getId()) continue;
            task.setStatus(state);
            task.setTotalSize(totalSize);
            task.setDownloadedSize(currentSize);
            task.setSpeed(speed);
        }
    }

    /**
     * Copies the task list on the calling thread, builds sections on a background thread and swaps
     * them in on the main thread. The clear and addAll run on the main thread so displayItems is
     * never changed while the list is being laid out.
     */
    public void reloadItems() {
        final List<DownloadItem> snapshot = new ArrayList<DownloadItem>(this.tasks);
        BackgroundHandler.execute(new Runnable(){

            @Override
            public void run() {
                final List<DownloadSection> displaySections = buildSections(snapshot);
                ThreadUtils.runOnMainThread(new Runnable(){

                    @Override
                    public void run() {
                        displayItems.clear();
                        displayItems.addAll(displaySections);
                        replaceData(DownloadManagementExpandableListAdapter.this.displayItems);
                    }
                });
            }

        });
    }

    /**
     * Only toggles the checkbox, and only in edit mode with a DownloadItemView row.
     */
    public void refreshItemView(View view, Object data) {
        if (data == null) {
            return;
        }
        if (data instanceof DownloadItem) {
            DownloadItem item = (DownloadItem)data;
            if (editMode && view instanceof DownloadItemView) {
                DownloadItemView itemView = (DownloadItemView)view;
                itemView.toggleCheckbox();
            }
        }
    }

    /**
     * needsUpdate must run before copyTaskState, because the copy makes the stored item equal to
     * the new one. The stored item is refreshed even when no view is on screen, so the next bind
     * shows current values.
     */
    public void updateTaskView(DownloadItem task, ItemViewFinder finder) {
        DownloadItemView taskView = (DownloadItemView)finder.findItemView(task.getId());
        DownloadItem prevTask = this.findTaskById(task.getId());
        if (taskView != null && needsUpdate(task, prevTask)) {
            this.updateTaskState(task.getId(), task.getStatus(), task.getTotalSize(), task.getDownloadedSize(), task.getSpeed(), finder);
            this.updateProgress(task, taskView);
            taskView.setSubTitle(formatProgress(task.getDownloadedSize(), task.getTotalSize()));
        }
        if (prevTask != null) {
            this.copyTaskState(task, prevTask);
        }
    }

    /**
     * Null or empty id arrays are ignored, and ids with no row on screen are skipped.
     */
    public void setReddotForItems(Integer[] ids, ItemViewFinder finder, int visibility) {
        if (ids == null || ids.length == 0) {
            return;
        }
        for (int i = 0; i < ids.length; ++i) {
            DownloadItemView itemView = (DownloadItemView)finder.findItemView(ids[i]);
            if (itemView == null) continue;
            itemView.setDownloadReddot(visibility);
        }
    }

    /**
     * Type 3 is not bound here because the shared top-site view keeps its own data.
     */
    @Override
    protected void convert(BaseViewHolder helper, DownloadSection item) {
        switch (helper.getItemViewType()) {
            case 1: {
                this.bindDownloadItem(helper, item);
                break;
            }
            case 2: {
                this.bindEmptyItem(helper, item);
                break;
            }
        }
    }

    /**
     * Header sections carry only the title text built in buildSections.
     */
    @Override
    protected void convertHead(BaseViewHolder helper, DownloadSection item) {
        if (helper == null || item == null) {
            return;
        }
        helper.setText(R.id.item_title, item.title);
    }

    /**
     * Supplied by the caller to map a task id to its on-screen row, or null when that row is not
     * shown; callers here cast the result to DownloadItemView.
     */
    public interface ItemViewFinder {
        View findItemView(int id);
    }
}
