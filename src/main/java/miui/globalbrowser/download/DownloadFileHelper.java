/*
 * Helpers for acting on downloaded files: they open a finished download in a player, viewer or
 * other app, show a gallery of downloaded images, read a file path from a cursor, log analytics
 * events and send a local finish broadcast. When opening fails before a viewer is chosen, a dialog
 * offers to delete or retry the download, and each choice hands that one item to DownloadManager2.
 * All methods are static and share no state. showImageGallery and the viewer branches of
 * openFileWithPolicy cast the context to Activity, so callers that reach them must pass an
 * Activity.
 */
package miui.globalbrowser.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.common_business.intent.FileIntentLauncher;
import miui.globalbrowser.download2.DownloadItem;
import miui.globalbrowser.download2.manager.DownloadManager2;
import miui.globalbrowser.privatefolder.PrivateFolderActivity;
import miui.globalbrowser.privatefolder.PrivateFolderHelper;

public class DownloadFileHelper {
    /**
     * Builds the dialog's delete action. The item is captured when the dialog is built, so a click
     * acts on that item; its id is wrapped in a one-element list because deleteDownloads takes a
     * batch.
     */
    private static DialogInterface.OnClickListener createDeleteListener(final Context context, final DownloadItem downloadItem) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ArrayList<Integer> id = new ArrayList();
                id.add(Integer.valueOf(downloadItem.getId()));
                DownloadManager2.getInstance().deleteDownloads(context, id, true);
            }
        };
    }

    public static String getFilePath(Cursor cursor, int index, int androidUri) {
        String filePath = null;
        if (cursor != null) {
            if (DeviceInfo.isAtLeastNougat()) {
                String androidUrl = cursor.getString(androidUri);
                if (androidUrl != null) {
                    try {
                        filePath = new URI(androidUrl).getPath();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                filePath = cursor.getString(index);
            }
        }
        return filePath;
    }

    /**
     * Builds the dialog's retry action, passing the captured item as a one-item list because
     * retryTasks takes a batch.
     */
    private static DialogInterface.OnClickListener createRetryListener(final Context context, final DownloadItem downloadItem) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<DownloadItem> downloadItemList = new ArrayList();
                downloadItemList.add(downloadItem);
                DownloadManager2.getInstance().retryTasks(context, downloadItemList);
            }
        };
    }

    /**
     * Uses policy 3, under which a video is opened from its local file like other files; only HLS
     * still goes to the media player by URL.
     */
    public static void openFile(Context context, DownloadItem downloadItem) {
        openFileWithPolicy(context, downloadItem, 3);
    }

    /**
     * HLS always goes to the media player, and so does video under any policy other than 3, by URL
     * and not by local file. Everything else is opened from the stored file path. An exception
     * anywhere outside the inner try, such as an unreadable file, shows the missing-file dialog; a
     * failure inside it only shows a "no application" toast.
     */
    public static void openFileWithPolicy(Context context, DownloadItem downloadItem, int policy) {
        try {
            if (FileTypeUtils.isHlsMimeType(downloadItem.getMimeType()) || (FileTypeUtils.isVideoMimeType(downloadItem.getMimeType()) && policy != 3)) {
                FileIntentLauncher.openMediaFile((Activity) context, downloadItem.getUrl(), downloadItem.getMimeType());
            } else {
                Uri fileUri = Uri.parse(Uri.fromFile(new File(downloadItem.getFilePath())).toString());
                // Opening and closing a read descriptor proves the file exists and is readable; a
                // missing file throws here, so the outer catch shows the delete or retry dialog
                // instead of launching a viewer.
                context.getContentResolver().openFileDescriptor(fileUri, "r").close();
                if (fileUri != null) {
                    try {
                        // Images, and videos (reached here only under policy 3), open through
                        // FileIntentLauncher with the path, title and type; other types build a
                        // generic view intent below.
                        if (FileTypeUtils.isVideoMimeType(downloadItem.getMimeType()) || FileTypeUtils.isImageMimeType(downloadItem.getMimeType())) {
                            FileIntentLauncher.openFileWithProvider((Activity) context, downloadItem.getFilePath(), downloadItem.getTitle(), downloadItem.getMimeType());
                        } else {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            if (DeviceInfo.isAtLeastNougat() && "file".equals(fileUri.getScheme())) {
                                intent.setDataAndType(FileProvider.getUriForFile(context, "com.miui.browser.mini.fileprovider", new File(fileUri.getPath())), downloadItem.getMimeType());
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                intent.setDataAndType(fileUri, downloadItem.getMimeType());
                            }
                            String title = downloadItem.getTitle();
                            if (!TextUtils.isEmpty(title)) {
                                intent.putExtra("display_name", title);
                            }
                            // setFlags replaces the flags added above, so the read grant is given
                            // again.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context;
                            // if no app handles the type, the exception lands in the catch below
                            // and a toast is shown.
                            context.startActivity(intent);
                        }
                    } catch (Exception e) {
                        SafeToast.makeText(context, R.string.download_no_application_title, Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (Exception e2) {
            showMissingFileDialog(context, downloadItem, R.string.download_dialog_file_missing_title, context.getString(R.string.download_dialog_file_missing_body));
        }
    }

    /**
     * startIndex is the clicked file's position among the image items only. Example: for
     * [pdf, A, B] with B clicked, the paths are [A, B] and startIndex is 1. If there is no match,
     * startIndex is 0. If paths repeat, the last match wins.
     */
    public static void showImageGallery(Context context, List<DownloadItem> list, DownloadItem downloadItem) {
        ArrayList<String> arrayList = new ArrayList();
        int startIndex = 0;
        int imageIndex = 0;
        for (DownloadItem item : list) {
            if (FileTypeUtils.isImageMimeType(item.getMimeType())) {
                String path = item.getFilePath();
                arrayList.add(path);
                if (path.equals(downloadItem.getFilePath())) {
                    startIndex = imageIndex;
                }
                imageIndex++;
            }
        }
        FileIntentLauncher.openImageList((Activity) context, arrayList, startIndex);
    }

    /**
     * Logs a "download_files" event; type is "privacy" when src lies in the private folder,
     * otherwise "general".
     */
    public static void reportFileOperation(String op, String suffix, String src) {
        Map<String, String> params = new HashMap();
        params.put("op", op);
        params.put("suffix", suffix);
        params.put("type", PrivateFolderHelper.isInFolder(src) ? "privacy" : "general");
        Analytics.trackWithParams("download_files", params);
    }

    /**
     * Logs a "download_page_op" event; type is "privacy" only when the calling screen is a
     * PrivateFolderActivity.
     */
    public static void reportPageOperation(String op, String page, Activity activity) {
        Map<String, String> params = new HashMap();
        params.put("op", op);
        params.put("page", page);
        params.put("type", activity instanceof PrivateFolderActivity ? "privacy" : "general");
        Analytics.trackWithParams("download_page_op", params);
    }

    /**
     * A local broadcast reaches only receivers registered with LocalBroadcastManager in this
     * process; the finished file's path rides in the extra "browser.download.extra_file_path".
     */
    public static void sendDownloadFinishBroadcast(Context context, String filepath) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_download_finish").putExtra("browser.download.extra_file_path", filepath));
    }

    /**
     * The negative button deletes the download and the positive one retries it. The dialog is
     * shown only for a live Activity; any other context gets nothing, and the user is not told.
     */
    private static void showMissingFileDialog(Context context, DownloadItem downloadItem, int title, String message) {
        AlertDialog.Builder deleteNegativeBtnBuilder = new AlertDialog.Builder(context).setTitle(context.getString(title)).setMessage(message).setNegativeButton(R.string.download_delete_download, createDeleteListener(context, downloadItem)).setPositiveButton(R.string.download_retry_download, createRetryListener(context, downloadItem));
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // Showing a dialog on a finishing or destroyed activity throws BadTokenException, so
            // those states are skipped.
            if (!(activity.isFinishing() || activity.isDestroyed())) {
                deleteNegativeBtnBuilder.show();
            }
        }
    }
}
