/*
 * Starts video and image downloads asked for by page script, once external storage is usable. Each
 * public entry asks for write access to external storage through the activity's permission
 * delegate when the activity offers one, and otherwise goes straight to the private step. That
 * step checks runtime permission and mount state, showing a toast or dialog and stopping if either
 * fails. Videos then go through a confirmation dialog whose listener starts the download and
 * reports it, while images start at once in the download folder under a name guessed from their
 * URL.
 */
package com.miui.org.chromium.chrome.browser.jsdownloader;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.format.Formatter;
import android.widget.Toast;

import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.download.DownloadDialogFragment;
import com.miui.org.chromium.chrome.browser.download.DownloadHandler;

import java.io.File;

import com.miui.org.chromium.ui.base.PermissionDelegate;
import miui.browser.permission.PermissionHelper;
import miui.globalbrowser.common.util.PermissionUtil;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.download2.manager.BrowserDownloadManager;
import miui.support.app.AlertDialog;

public class JSDownloadHandler {

    /**
     * An activity without a PermissionDelegate gets no prompt; checkDownloadEnable still stops the
     * download if access is missing.
     */
    public static void onDownloadVideoStart(final Activity activity, final JSDownloaderInfo jsDownloaderInfo) {
        if (activity instanceof PermissionDelegate) {
            PermissionHelper.handlePermissionAndRun(activity, ((PermissionDelegate) activity).getPermissionDelegate(), new Runnable() {
                @Override
                public void run() {
                    onDownloadVideoStartInRunnable(activity, jsDownloaderInfo);
                }
            }, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else {
            onDownloadVideoStartInRunnable(activity, jsDownloaderInfo);
        }
    }

    private static boolean checkDownloadEnable(Activity activity, String url) {
        // Runtime storage permission only exists above API 22, so on older versions only the mount
        // state decides.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            //如果在LOLLIPOP_MR1以下的sdk版本，这两步不判断
            if (!PermissionUtil.checkStoragePermission(activity)) {
                SafeToast.makeText(activity, R.string.storage_permission_request_toast, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        String state = Environment.getExternalStorageState();
        if ( state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            String dialogBody;
            int title;
            // MEDIA_SHARED means the storage is mounted elsewhere, such as over USB, so a busy
            // message is shown; every other unmounted state gets the no-card message with the
            // given text filled in.
            if (state.equals(Environment.MEDIA_SHARED)) {
                dialogBody = activity.getString(R.string.download_sdcard_busy_dlg_msg);
                title = R.string.download_sdcard_busy_dlg_title;
            } else {
                dialogBody = activity.getString(R.string.download_no_sdcard_dlg_msg, url);
                title = R.string.download_no_sdcard_dlg_title;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title).setIconAttribute(
                    android.R.attr.alertDialogIcon).setMessage(dialogBody)
                    .setPositiveButton(miui.support.R.string.common_ok, null)
                    .show();
        }
        // Reached only after the dialog is shown; its OK button has no listener and just closes
        // it.
        return false;
    }

    private static void onDownloadVideoStartInRunnable(final Activity activity, final JSDownloaderInfo jsDownloaderInfo) {
        // The video's name, not its URL, fills the no-card message.
        if (!checkDownloadEnable(activity, jsDownloaderInfo.getName())) {
            return;
        }
        BrowserPreferences browserSettings = BrowserPreferences.getInstance();
        // The dialog opens on the saved download folder and lets the user confirm the path and
        // file name.
        DownloadVideoDialogFragment dialog = DownloadVideoDialogFragment.newInstance(browserSettings.getDownloadPath(), null, jsDownloaderInfo);
        dialog.setDownloadListener(new DownloadDialogFragment.DownloadConfirmListener() {
            @Override
            public void onConfirm(DownloadDialogFragment dialog, String path, String file, long size, boolean privateMode) {
                // The target is the confirmed folder joined with the chosen name; the dialog's
                // size is used only in the report, not in startDownload.
                BrowserDownloadManager.getInstance().startDownload(activity, jsDownloaderInfo.getUrl(), null, null, null, null, 0, new File(path, file).getPath(), file);
                JSDownloaderHelper.reportJSDownloaderOperation("start_download", "video");
                JSDownloaderHelper.reportJSDownloaderDetail(jsDownloaderInfo.getUrl(), jsDownloaderInfo.getDomain(), getFileSize(activity, size), jsDownloaderInfo.getTypeName(), "video", path);
            }
        });
        // The dialog is built either way but shown only while the activity is alive, because
        // committing a fragment to a finishing or destroyed activity can fail; otherwise nothing
        // is downloaded.
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            dialog.show(activity.getFragmentManager(), "jsdialog");
        }
    }

    private static String getFileSize(Context context, long size) {
        // A size of zero or less means it is not known; for example 0 gives "unknown", and 1536
        // gives a localized string of about 1.5 kB.
        if (size <= 0) {
            return "unknown";
        }
        return Formatter.formatFileSize(context.getApplicationContext(), size);
    }


    public static void onDownloadImageStart(final Activity activity, final String imageUrl, final String domain) {
        if (activity instanceof PermissionDelegate) {
            PermissionHelper.handlePermissionAndRun(activity, ((PermissionDelegate) activity).getPermissionDelegate(), new Runnable() {
                @Override
                public void run() {
                    onDownloadImageStartInRunnable(activity, imageUrl, domain);
                }
            }, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else {
            onDownloadImageStartInRunnable(activity, imageUrl, domain);
        }
    }

    private static void onDownloadImageStartInRunnable(Activity activity, String imageUrl, String domain) {
        if (!checkDownloadEnable(activity, imageUrl)) {
            return;
        }
        BrowserPreferences browserSettings = BrowserPreferences.getInstance();
        // The name is guessed from the URL alone, with no disposition header or MIME type.
        String filename = DownloadHandler.guessImageFileName(imageUrl, null, null);
        String path = browserSettings.getDownloadPath();
        String filePath = new File(path, filename).getPath();
        BrowserDownloadManager.getInstance().startDownload(activity, imageUrl, null, null, null, null, 0, filePath, filename);
        JSDownloaderHelper.reportJSDownloaderOperation("start_download", "photo");
        // Image downloads have no dialog, so their size is reported as unknown and their quality
        // as null.
        JSDownloaderHelper.reportJSDownloaderDetail(imageUrl, domain, "unknown", null, "photo", path);
    }
}
