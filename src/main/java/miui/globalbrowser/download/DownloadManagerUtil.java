/*
 * Helpers for the browser's download list. They resolve a local file path from a DownloadManager
 * cursor, open a finished download, offer delete or retry when its file is gone, show a clickable
 * completion toast and send analytics events. openCurrentDownloaded first probes the file through
 * the ContentResolver. On failure, showFailedDialog wires its two buttons to handlers that hand
 * the download id to the BrowserDownloadManager singleton for removal or redownload.
 * PrivateFolderUtils tells private-folder files apart, which selects the toast text, the screen
 * opened from the toast and the "type" field of the file report.
 */
package miui.globalbrowser.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import androidx.core.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.report.BrowserReportUtils;
import miui.globalbrowser.common_business.utils.DetailUtils;
import miui.globalbrowser.common_business.utils.DeviceUtils;
import miui.globalbrowser.download2.DownloadInfo;
import miui.globalbrowser.download2.manager.BrowserDownloadManager;
import miui.globalbrowser.privatefolder.PrivateFolderActivity;
import miui.globalbrowser.privatefolder.PrivateFolderUtils;

public class DownloadManagerUtil {

    public static String getDownloadLocalFilePath(Cursor cursor, int columnIndexLocalName, int columnIndexLocalUri) {
        if (null == cursor) {
            return null;
        }
        String path= null;
        if (DeviceUtils.isNBehaviorEnabled()) {
            String uriStr = cursor.getString(columnIndexLocalUri);
            if (null != uriStr) {
                try {
                    URI uri = new URI(uriStr);
                    path = uri.getPath();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        } else {
            path = cursor.getString(columnIndexLocalName);
        }
        return path;
    }

    /**
     * The long id is narrowed to int to fit the Integer list passed to removeDownloads.
     */
    private static DialogInterface.OnClickListener getDeleteClickHandler(final Context mContext, final long downloadId) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ArrayList<Integer> ids = new ArrayList<Integer>();
                ids.add((int) downloadId);
                BrowserDownloadManager.getInstance()
                        .removeDownloads(mContext, ids, true);
            }
        };
    }

    /**
     * Only the download id is set on the new DownloadInfo; redownload receives it as a one-item
     * list.
     */
    private static DialogInterface.OnClickListener getRestartClickHandler(final Context mContext, final long downloadId) {
        return new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                DownloadInfo info = new DownloadInfo();
                info.setDownloadId((int) downloadId);
                List<DownloadInfo> list = new ArrayList<DownloadInfo>();
                list.add(info);
                BrowserDownloadManager.getInstance().redownload(mContext, list);
            }
        };
    }

    /**
     * The negative button removes the download and the positive one retries it, both through the
     * handlers above.
     */
    private static void showFailedDialog(
            final Context context, final long downloadId,
            final int titleId, final String message) {
        new AlertDialog.Builder(context).setTitle(context.getString(titleId))
                .setMessage(message)
                .setNegativeButton(R.string.download_delete_download,
                        DownloadManagerUtil.getDeleteClickHandler(context, downloadId))
                .setPositiveButton(R.string.download_retry_download,
                        DownloadManagerUtil.getRestartClickHandler(context, downloadId)).show();
    }

    public static void openCurrentDownloaded(Context context, DownloadInfo currentItem) {
        // First to check if the file exists
        Uri path = null;
        try {
            // Builds a file: URI from the stored path; opening and closing a read descriptor
            // proves the file is reachable. Any failure, including a null path, a missing file or
            // denied access, shows the missing-file dialog instead.
            path = Uri.parse(Uri.fromFile(new File(currentItem.getLocalFilePath())).toString());
            ParcelFileDescriptor fd = context.getContentResolver()
                    .openFileDescriptor(path, "r");
            fd.close();
        } catch (Exception e) {
            DownloadManagerUtil.showFailedDialog(context, currentItem.getDownloadId(),
                    R.string.download_dialog_file_missing_title,
                    context.getString(R.string.download_dialog_file_missing_body));
            return;
        }
        if (null == path) {
            return;
        }
        try {
            // Images and videos go to the in-app detail screen, which needs context to be an
            // Activity; a failing cast lands in the catch below.
            if (DownloadUtils.isVideo(currentItem.getMimeType()) || DownloadUtils.isPicture(currentItem.getMimeType())) {
                DetailUtils.showDetailActivity((Activity) context, currentItem.getLocalFilePath(), currentItem.getFileName(), currentItem.getMimeType());
            } else {
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                String uriScheme = path.getScheme();
                // path always comes from Uri.fromFile, so its scheme is file, and under N behavior
                // it is always wrapped as a FileProvider content URI.
                if (DeviceUtils.isNBehaviorEnabled() && "file".equals(uriScheme)) {
                    Uri uri = FileProvider.getUriForFile(context,
                            "com.miui.browser.mini.fileprovider",
                            new File(path.getPath()));
                    intent.setDataAndType(uri, currentItem.getMimeType());
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    intent.setDataAndType(path, currentItem.getMimeType());
                }
                final String fileName = currentItem.getFileName();
                if (!TextUtils.isEmpty(fileName)) {
                    intent.putExtra("display_name", fileName);
                }
                // setFlags overwrites the earlier addFlags, so FLAG_GRANT_READ_URI_PERMISSION is
                // repeated here to keep it; NEW_TASK allows a non-Activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                context.startActivity(intent);
            }
        } catch (Exception ex) {
            // Any exception from opening ends in this toast, such as ActivityNotFoundException
            // when no app handles the MIME type.
            SafeToast.makeText(context, R.string.download_no_application_title,
                    Toast.LENGTH_LONG).show();
        }
    }

    static public void showDownloadCompletedView(final Context context,String filePath) {
        // The private-folder check selects both the tip text and the screen opened on tap.
        final boolean isPrivateFile=PrivateFolderUtils.isPrivateFile(filePath);
        TextView toastView = (TextView) View.inflate(context,
                    R.layout.custom_toast_text,
                    null);
        // Final so that the click listener below can cancel the same toast it belongs to.
        final Toast toast;
        toastView.setBackgroundResource(R.drawable.custom_toast_bg);
        // The tip string is parsed as HTML, so markup in the resource is rendered.
        toastView.setText(Html.fromHtml(context.getString(isPrivateFile?R.string.download_completed_private_tips:R.string.download_completed_tips)));
        toast = SafeToast.makeView(context, toastView, Toast.LENGTH_LONG);
        toastView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toast.cancel();
                final Intent intent = new Intent(context, isPrivateFile?PrivateFolderActivity.class:DownloadManagementActivity.class);
                // A non-Activity context needs NEW_TASK to start an activity.
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
            }
        });
        toast.show();
    }

    static public void reportDownloadPageOp(String op, String page, Activity activity){
        Map<String,String> param = new HashMap<>();
        param.put("op", op);
        param.put("page", page);
        // type is "privacy" only when the caller is the private folder screen itself, otherwise
        // "general".
        param.put("type", activity instanceof PrivateFolderActivity? "privacy":"general");
        BrowserReportUtils.report("download_page_op", param);
    }

    static public void reportDownloadFiles(String op, String suffix, String url, String localFilePath){
        Map<String,String> param = new HashMap<>();
        param.put("op", op);
        param.put("suffix", suffix);
        param.put("url", url);
        // Here privacy is decided from the file's path rather than from the calling screen; the
        // URL is sent as given.
        param.put("type", PrivateFolderUtils.isPrivateFile(localFilePath) ? "privacy":"general");
        BrowserReportUtils.report("download_files", param);
    }
}
