/*
 * Shows completed downloads stored under the private folder, split into video, music, image and
 * other pages, behind a lock pattern. The unlock screen is requested with code 1 on first
 * creation. It is also requested at once when a foreground switch comes from this activity, and in
 * onStart when the switch comes from any other screen except the lock pattern screens. Any result
 * other than RESULT_OK from that screen finishes the activity. registerDownloadListener adds
 * downloadListener2 and asks for the download list; onDownloadsLoaded fills the four pages, a
 * finished download is inserted at the top of its page, and a removed one is taken out of every
 * page.
 */
package miui.globalbrowser.privatefolder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import miui.globalbrowser.common.threadpool.BackgroundHandler;
import miui.globalbrowser.common.util.ActivityUtils;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common_business.transaction.Interface.OnAppForegroundSwitchListener;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.ui.lockpattern.LockPatternConformActivity;
import miui.globalbrowser.common_business.ui.lockpattern.LockPatternSetActivity;
import miui.globalbrowser.download.DownloadManagementActivity;
import miui.globalbrowser.download.FileTypeUtils;
import miui.globalbrowser.download.R;
import miui.globalbrowser.download2.DownloadItem;
import miui.globalbrowser.download2.manager.DownloadManager2;
import miui.globalbrowser.download2.ui.DownloadPage;
import miui.globalbrowser.download2.ui.DownloadPageFactory;

public class PrivateFolderActivity extends DownloadManagementActivity implements OnAppForegroundSwitchListener {

    /**
     * Set when the app comes to the foreground from another activity. onStart clears it and asks
     * for the pattern, so that unlock waits until this activity starts again.
     */
    private boolean lockCheckPending = false;
    /**
     * Holds the last non-empty list from onDownloadsLoaded; onDownloadComplete can only update
     * items found in it.
     */
    private List<DownloadItem> downloadItems = new ArrayList<>();

    /**
     * Linear search by id; returns null when the id is not in the last loaded list.
     */
    private DownloadItem findItemById(int downloadId) {
        for (DownloadItem item : downloadItems) {
            if (downloadId == item.getId()) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void onSwitchToForeground(boolean show, Activity from) {
        // Only switches to the foreground are handled; show false does nothing.
        if (show) {
            if (from == this) {
                PrivateFolderHelper.requestUnlock(this, 1);
            } else if (from instanceof LockPatternConformActivity || from instanceof LockPatternSetActivity) {
                // Returning from the lock pattern screens asks for nothing and leaves
                // lockCheckPending as it is.
                return;
            } else {
                lockCheckPending = true;
            }
        }
    }

    @Override
    public void unregisterDownloadListener() {
        // Undoes both registrations: the download listener added in registerDownloadListener and
        // the foreground observer added in onCreate.
        DownloadManager2.getInstance().removeListener(downloadListener2);
        ObserverManager.unregister(this);
    }

    // 监听私人文件夹里的文件变化
    private DownloadManager2.DownloadListener downloadListener2 = new DownloadManager2.DownloadListener() {
        @Override
        public void onStatusDownloading(int downloadId, int status, long totalSize, long downloadedSize, long speed) {

        }

        @Override
        public void onProgressUpdate(int i, long l, long l1, long l2, String s, String s1, boolean b, boolean b1) {

        }

        @Override
        public void onDownloadsChanged(List<DownloadItem> list) {

        }

        @Override
        public void onStatusComplete(int downloadId, int status, long totalSize, long downloadedSize, long speed) {
            // Completion is forwarded to onDownloadComplete, which updates the stored item and
            // adds it to a page.
            PrivateFolderActivity.this.onDownloadComplete(downloadId, status, totalSize, downloadedSize, speed);
        }

        @Override
        public void onStatusPaused(int i, int i1, long l, long l1, long l2) {

        }

        @Override
        public void onDownloadRemoved(int downloadId) {
            // Each page is asked to remove the id; this does not check which page holds it.
            for (DownloadPage page : pager.getAllPage()) {
                page.removeItemById(downloadId);
            }
        }

        @Override
        public void onDownloadsLoaded(List<DownloadItem> items) {
            // A null or empty list is ignored, which leaves downloadItems and the pages as they
            // were.
            if (items != null && items.size() > 0) {
                // Stored before sorting, so findItemById can find items as soon as the list
                // arrives.
                downloadItems = items;
                // Filtering and sorting run on a background thread; only the final setData calls
                // return to the UI thread.
                BackgroundHandler.execute(new Runnable() {
                    @Override
                    public void run() {
                        final List<DownloadItem> videos = new ArrayList<>();
                        final List<DownloadItem> images = new ArrayList<>();
                        final List<DownloadItem> music = new ArrayList<>();
                        final List<DownloadItem> others = new ArrayList<>();
                        for (DownloadItem item : items) {
                            // Only completed items whose path contains the private folder path are
                            // shown; the others stay in downloadItems but are in no page.
                            if (item.isCompleted() && PrivateFolderHelper.isInFolder(item.getFilePath())) {
                                // Checks run video, then image, then audio; any other mime type
                                // goes to others.
                                if (FileTypeUtils.isVideoMimeType(item.getMimeType())) {
                                    videos.add(item);
                                } else if (FileTypeUtils.isImageMimeType(item.getMimeType())) {
                                    images.add(item);
                                } else if (FileTypeUtils.isAudioMimeType(item.getMimeType())) {
                                    music.add(item);
                                } else {
                                    others.add(item);
                                }
                            }
                        }
                        // Each list is sorted by DownloadItem's natural order.
                        Collections.sort(videos);
                        Collections.sort(images);
                        Collections.sort(music);
                        Collections.sort(others);
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PrivateFolderActivity.this.pager.getVideoPage().setData(videos);
                                PrivateFolderActivity.this.pager.getImagePage().setData(images);
                                PrivateFolderActivity.this.pager.getMusicPage().setData(music);
                                PrivateFolderActivity.this.pager.getOtherPage().setData(others);
                            }
                        });
                    }
                });
            }
        }

        @Override
        public void onStatusWaiting(int downloadId, int status, long totalSize, long downloadedSize, long speed) {

        }

        @Override
        public void onDownloadAdded(DownloadItem downloadItem) {

        }

        @Override
        public void onStatusError(int i, int i1, int i2, long l, long l1, long l2) {

        }
    };

    @Override
    public void onDownloadComplete(int downloadId, int status, long totalSize, long downloadedSize, long speed) {
        // Ignored when the id is not in downloadItems, such as a download that was missing from
        // the last loaded list.
        DownloadItem item = findItemById(downloadId);
        if (item == null) {
            return;
        }
        // The stored item takes the reported status, sizes and speed before it is placed in a
        // page.
        item.setStatus(status);
        item.setDownloadedSize(downloadedSize);
        item.setTotalSize(totalSize);
        item.setSpeed(speed);
        // The item goes to position 0 of its page. A file outside the private folder still has its
        // item updated but is added to no page.
        if (PrivateFolderHelper.isInFolder(item.getFilePath())) {
            if (FileTypeUtils.isImageMimeType(item.getMimeType())) {
                pager.getImagePage().insertItem(0, item);
            } else if (FileTypeUtils.isVideoMimeType(item.getMimeType())) {
                pager.getVideoPage().insertItem(0, item);
            } else if (FileTypeUtils.isAudioMimeType(item.getMimeType())) {
                pager.getMusicPage().insertItem(0, item);
            } else {
                pager.getOtherPage().insertItem(0, item);
            }
        }
        // Runs whether or not a page changed.
        updateSelectAllButton();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.private_management_layout;
    }

    @Override
    public void registerDownloadListener() {
        try {
            // The listener is added before querying so the loaded list reaches
            // onDownloadsLoaded. An IllegalStateException is only logged and no list is loaded.
            DownloadManager2.getInstance().addListener(downloadListener2);
            DownloadManager2.getInstance().queryDownloads();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initPages() {
        // Pages are created only once, so repeated calls leave the existing four in place. The
        // order video, music, image, other matches PrivateViewPager indices 0 to 3 and the tab
        // icons set in onCreate.
        if (fragments.isEmpty()) {
            DownloadPage videoPage = DownloadPageFactory.createVideoPage(this, null);
            DownloadPage musicPage = DownloadPageFactory.createMusicPage(this, null);
            DownloadPage imagePage = DownloadPageFactory.createImagePage(this, null);
            DownloadPage otherPage = DownloadPageFactory.createOtherPage(this, null);
            pages.add(videoPage);
            pages.add(musicPage);
            pages.add(imagePage);
            pages.add(otherPage);
            fragments.add(videoPage.asFragment());
            fragments.add(musicPage.asFragment());
            fragments.add(imagePage.asFragment());
            fragments.add(otherPage.asFragment());
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the one passed to every requestUnlock call here, so a cancelled or failed
        // unlock closes the folder.
        if (requestCode == 1 && resultCode != RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Icons follow the page order from initPages: video, music, image, other.
        tabLayout.setTabIcons(R.drawable.download_video_icon, R.drawable.download_music_icon, R.drawable.download_image_icon, R.drawable.private_tab_icon);
        // Asked only on a fresh start; after a recreation with saved state, no unlock is requested
        // here.
        if (savedInstanceState == null) {
            PrivateFolderHelper.requestUnlock(this, 1);
        }
        // Registers for foreground switches; unregisterDownloadListener removes the registration.
        ObserverManager.register(OnAppForegroundSwitchListener.class, this);
        miui.support.app.SupportActionBar actionBar = getCompatActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(miui.globalbrowser.ui.R.color.lock_pattern_bg)));
        }
        // The navigation bar is black in night mode and white otherwise.
        ActivityUtils.setNavigationBarColor(getWindow(),
                AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES ? Color.BLACK : Color.WHITE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared before asking, so each pending check opens the unlock screen once.
        if (lockCheckPending) {
            lockCheckPending = false;
            PrivateFolderHelper.requestUnlock(this, 1);
        }
    }
}
