/*
 * Turns download requests from the page bridge into actual downloads. The public request methods
 * first ask for write storage permission when the activity supplies a permission handler, then run
 * the private step in the grant callback. Both private steps check permission and storage state.
 * Photos start downloading at once into the preferred download folder, while videos open
 * DownloadVideoDialogFragment and start only when the user confirms. Each started download is
 * reported through JsDownloadController's analytics helpers.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader;

import com.miui.org.chromium.chrome.R;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.download.DownloadDialogFragment;
import com.miui.org.chromium.chrome.browser.download.DownloadHelper;

import java.io.File;

import miui.browser.permission.PermissionHandlerProvider;
import miui.browser.permission.PermissionUtils;
import miui.globalbrowser.common.util.PermissionUtil;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.download.FileTypeUtils;
import miui.globalbrowser.download2.manager.DownloadManager2;
import miui.support.app.AlertDialogHelper;

public class JsDownloadHelper {
    /**
     * Returns true only when storage can be written. Above Android 5.1, where write permission is
     * granted at runtime, a missing grant gives a toast. Otherwise an unmounted volume opens a
     * dialog, with a busy message when the storage is shared over USB and a no-card message naming
     * downloadUrl in every other case.
     */
    private static boolean checkStorageAndNotify(Activity activity, String downloadUrl) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !PermissionUtil.hasWriteStoragePermission(activity)) {
            SafeToast.makeText(activity, R.string.storage_permission_request_toast, Toast.LENGTH_LONG).show();
            return false;
        }
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            String message;
            int title;

            if (state.equals(Environment.MEDIA_SHARED)) {
                message = activity.getString(R.string.download_sdcard_busy_dlg_msg);
                title = R.string.download_sdcard_busy_dlg_title;
            } else {
                message = activity.getString(R.string.download_no_sdcard_dlg_msg, downloadUrl);
                title = R.string.download_no_sdcard_dlg_title;
            }

            AlertDialogHelper.DialogBuilder builder = new AlertDialogHelper.DialogBuilder(activity);
            builder.setTitle(title);
            builder.setIcon(android.R.attr.alertDialogIcon);
            builder.setMessage(message);
            builder.setNegativeButton(R.string.common_ok, null);
            builder.show();

            return false;
        }
        return true;
    }

    /**
     * Zero or negative lengths, Long.MIN_VALUE included, give unknown; positive ones are formatted
     * by FileTypeUtils.
     */
    private static String formatSize(Context ctx, long length) {
        String sizeText;
        if (length <= 0) {
            sizeText = "unknown";
        } else {
            sizeText = FileTypeUtils.formatFileSize(length, 2);
        }
        return sizeText;
    }

    /**
     * Without a permission handler the download runs at once, and checkStorageAndNotify in
     * downloadPhoto still stops it if the permission is missing.
     */
    public static void requestPhotoDownload(final Activity activity, final String url, final String mimeType) {
        if (activity instanceof PermissionHandlerProvider) {
            PermissionUtils.requestPermissionsWithToast(activity, ((PermissionHandlerProvider) activity).getPermissionHandler(), new Runnable() {
                @Override
                public void run() {
                    downloadPhoto(activity, url, mimeType);
                }
            }, "android.permission.WRITE_EXTERNAL_STORAGE");
        } else {
            downloadPhoto(activity, url, mimeType);
        }
    }

    private static void downloadPhoto(final Activity activity, final String url, final String mimeType) {
        if (!checkStorageAndNotify(activity, url)) {
            return;
        }

        // The file name is generated from the URL alone and joined to the preferred download
        // folder; no dialog lets the user change either.
        String fileName = DownloadHelper.generateImageFileName(url, null, null);
        String downloadPath = BrowserPreferences.getInstance().getDownloadPath();
        String filePath = new File(downloadPath, fileName).getPath();
        DownloadManager2.getInstance().startDownload(activity, url, null, null, null, null, 0L, filePath, fileName);
        JsDownloadController.reportDownloadOp("start_download", "photo");
        String sharpness = "unknown";
        // The size is reported as unknown with no sharpness, and the preferred folder decides the
        // privacy type.
        JsDownloadController.reportDownloadDetail(sharpness, null, "photo", downloadPath);
        KvPrefs.setShowDefaultBrowserGuideForDownload(true);
    }

    public static void requestVideoDownload(final Activity activity, final JSDownloaderInfo downloaderInfo) {
        if (activity instanceof PermissionHandlerProvider) {
            PermissionUtils.requestPermissionsWithToast(activity, ((PermissionHandlerProvider) activity).getPermissionHandler(), new Runnable() {
                @Override
                public void run() {
                    showVideoDownloadDialog(activity, downloaderInfo);
                }
            }, "android.permission.WRITE_EXTERNAL_STORAGE");
        } else {
            showVideoDownloadDialog(activity, downloaderInfo);
        }
    }

    private static void showVideoDownloadDialog(final Activity activity, final JSDownloaderInfo downloaderInfo) {
        if (!checkStorageAndNotify(activity, downloaderInfo.getName())) {
            return;
        }

        // No MIME type is passed; the dialog gets the preferred folder as its starting directory.
        DownloadDialogFragment dialog = DownloadVideoDialogFragment.newInstance(BrowserPreferences.getInstance().getDownloadPath(), null, downloaderInfo);
        dialog.setDownloadListener(new DownloadDialogFragment.DownloadConfirmListener() {
            @Override
            public void onConfirm(DownloadDialogFragment dialog, String path, String fileName, long length, boolean privateMode) {
                // The path and name come from the dialog, so a changed folder or name is used here
                // and in the privacy check below; the cover URL travels with the download.
                String filePath = new File(path, fileName).getPath();
                DownloadManager2.getInstance().startVideoDownload(activity,
                        downloaderInfo.getUrl(), null, null,
                        null, null, 0L, filePath, fileName, downloaderInfo.getCoverUrl());
                JsDownloadController.reportDownloadOp("start_download", "video");
                String videoSize = formatSize(activity, length);
                // The info's type name is reported as the sharpness.
                JsDownloadController.reportDownloadDetail(videoSize, downloaderInfo.getTypeName(), "video", path);
            }
        });
        // The listener is attached first, and the dialog is shown only while the activity is
        // alive; the default-browser guide flag is set either way.
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            dialog.show(activity.getFragmentManager(), "jsdialog");
        }
        KvPrefs.setShowDefaultBrowserGuideForDownload(true);
    }
}
