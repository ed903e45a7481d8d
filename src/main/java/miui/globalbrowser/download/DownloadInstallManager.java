/*
 * Reacts to a finished system DownloadManager task by looking up its row. It then either shows a
 * completion toast or, for an .apk file, starts a VIEW intent typed as an Android package archive.
 * handleDownloadComplete calls DownloadManagerInfo.find, which queries the download service by id
 * and copies the first cursor row into a plain holder through fromCursor. The resolved local URI
 * then goes to install. install can also be called on its own, and its boolean tells whether the
 * activity start ran without an exception.
 */
package miui.globalbrowser.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import androidx.core.content.FileProvider;
import android.widget.Toast;

import java.io.File;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.utils.DeviceUtils;

public class DownloadInstallManager {
    public static void handleDownloadComplete(Context context, long id) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri contentUri = null;
        Uri fileUri = null;
        // find returns null when the query fails or matches no row. The resulting
        // NullPointerException, like any Uri.parse failure, is swallowed here, so contentUri stays
        // null and the method returns quietly.
        try {
            DownloadManagerInfo dmInfo = DownloadManagerInfo.find(context, id);
            contentUri = Uri.parse(dmInfo.localUri);
            fileUri = Uri.parse(dmInfo.netUri);
        } catch (Exception e) {
        }
        if (null == contentUri) {
            return;
        }

        // The check ignores case, so a local URI ending in ".APK" still installs; every other file
        // only gets the generic completion toast.
        if (!contentUri.toString().toLowerCase().endsWith(".apk")) {
            SafeToast.makeText(context, R.string.download_complete, Toast.LENGTH_SHORT).show();
            return;
        }

        install(context, contentUri);
    }

    public static boolean install(Context context, Uri uri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // When isNBehaviorEnabled is true, a file: URI is rewritten into a content URI through
            // FileProvider and the receiver is granted read access; other schemes pass through
            // unchanged.
            if (DeviceUtils.isNBehaviorEnabled()) {
                String uriScheme = uri.getScheme();
                if ("file".equals(uriScheme)) {
                    String path = uri.getPath();
                    uri = FileProvider.getUriForFile(context,
                            "com.miui.browser.mini.fileprovider",
                            new File(path));
                }
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // setFlags replaces every flag set so far, so it must run before the addFlags call
                // below; in the other order FLAG_ACTIVITY_NEW_TASK would be cleared.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            }
            // NEW_TASK lets the start succeed when context is not an Activity, such as an
            // application or receiver context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    // Class wrapped from android.app.DownloadManager
    public static class DownloadManagerInfo {
        /**
         * fromCursor fills these fields once from the matching DownloadManager row; status and
         * reason keep the raw column values.
         */
        public long id;
        public int status;
        public int reason;
        public int currBytes;
        public int totalBytes;
        public String downloadFilePath;
        public String localUri;
        public String netUri;
        public String title;

        /**
         * Returns null when the query throws or the cursor is null or empty; otherwise maps the
         * first row. Column lookups in fromCursor can still throw out of this method, and the
         * finally block closes the cursor either way.
         */
        public static DownloadManagerInfo find(Context context, long taskId) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(taskId);
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor cursor = null;
            try {
                cursor = downloadManager.query(query);
            } catch (Exception e) {
                if (LogUtil.enable()) {
                    LogUtil.e("DownloadInstallManager", "Query download from DownloadManager failed - " + e.toString());
                }
                return null;
            }

            try {
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                return fromCursor(cursor);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        private static DownloadManagerInfo fromCursor(Cursor cursor) {
            int columnIdId = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
            int columnIdTitle = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE);
            int columnIndexStatus = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            int columnIndexReason = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
            int columnIndexCurr = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int columnIndexTotal = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int columnIndexLocalUri = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
            int columnIndexNetUri = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI);
            // On Honeycomb and later the platform's local-filename column is used; older releases
            // fall back to the column name "file_path".
            int columnIndexLocalName = cursor.getColumnIndexOrThrow(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                            DownloadManager.COLUMN_LOCAL_FILENAME :
                            "file_path");

            DownloadManagerInfo info = new DownloadManagerInfo();
            info.id = cursor.getLong(columnIdId);
            info.status = cursor.getInt(columnIndexStatus);
            info.reason = cursor.getInt(columnIndexReason);
            info.currBytes = cursor.getInt(columnIndexCurr);
            info.totalBytes = cursor.getInt(columnIndexTotal);
            info.localUri = cursor.getString(columnIndexLocalUri);
            info.netUri = cursor.getString(columnIndexNetUri);
            info.title = cursor.getString(columnIdTitle);
            // Both indices are passed because getDownloadLocalFilePath reads the local URI column
            // under N behavior and the filename column otherwise.
            info.downloadFilePath = DownloadManagerUtil.getDownloadLocalFilePath(cursor,
                    columnIndexLocalName,
                    columnIndexLocalUri);
            return info;
        }

        @Override
        public String toString() {
            // Leaves out title, localUri and netUri.
            return "id: " + id + "; status: " + status + "; reason: "
                    + reason + "; currBytes: " + currBytes + "; totalBytes: "
                    + totalBytes+"; path: "+ downloadFilePath;
        }
    }
}
