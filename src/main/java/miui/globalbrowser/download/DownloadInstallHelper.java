/*
 * Opens a finished download from the system DownloadManager. openDownload looks the download up by
 * ID through DownloadInfo.queryById, which copies one cursor row into a DownloadInfo. It then
 * either shows a short completion toast or, for an .apk, hands the file's local URI to
 * launchInstaller. launchInstaller fires an ACTION_VIEW intent typed as an Android package
 * archive, and on Nougat and later it converts file URIs to FileProvider content URIs first.
 * Failures are swallowed: openDownload returns silently and launchInstaller returns false.
 */
package miui.globalbrowser.download;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.intent.DeviceInfo;

public class DownloadInstallHelper {

    /**
     * Open the download.
     *
     * @param context The context to use.
     * @param downloadId The ID of the download to open.
     */
    public static void openDownload(Context context, long downloadId) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri localUri = null;
        // A missing row makes queryById return null, and reading its field then throws. That
        // exception, like any from parsing, is caught below and leaves localUri null, so nothing
        // is shown.
        try {
            DownloadInfo downloadInfo = DownloadInfo.queryById(context, downloadId);
            localUri = Uri.parse(downloadInfo.localUri);
            Uri.parse(downloadInfo.uri);
        } catch (Exception e) { }

        if (localUri == null) return;

        String path = localUri.toString();
        if (!path.toLowerCase().endsWith(".apk")) {
            SafeToast.makeText(context, R.string.download_complete, Toast.LENGTH_SHORT).show();
            return;
        }
        launchInstaller(context, localUri);
    }

    /**
     * Returns true once startActivity returns without throwing. It returns false on any exception,
     * such as no activity handling the intent or FileProvider rejecting a path outside its
     * configured roots.
     */
    public static boolean launchInstaller(Context context, Uri installerUri) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Apps targeting Nougat or later get a FileUriExposedException when a file URI leaves
            // the app in an intent, hence the content-URI path here.
            if (DeviceInfo.isAtLeastNougat()) {
                // File URIs are shared through the FileProvider and granted read permission.
                if (ContentResolver.SCHEME_FILE.equals(installerUri.getScheme())) {
                    String filePath = installerUri.getPath();
                    installerUri = FileProvider.getUriForFile(context, "com.miui.browser.mini.fileprovider", new File(filePath));
                }
                intent.setDataAndType(installerUri, "application/vnd.android.package-archive");
                // setFlags replaces all flags, so the read grant has to be set here, before
                // NEW_TASK is added below, or one would wipe the other.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setDataAndType(installerUri, "application/vnd.android.package-archive");
            }
            // Starting an activity from a context that is not an activity requires a new task, and
            // the caller may pass an application or service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Plain snapshot of one DownloadManager row; fromCursor fills the fields once and nothing
     * refreshes them afterwards.
     */
    public static class DownloadInfo {
        public long id;
        public int status;
        public int reason;
        public int bytesSoFar;
        public int totalBytes;
        public String path;
        public String localUri;
        public String uri;

        /**
         * Returns null when the query throws or matches no row. A missing column in fromCursor
         * throws IllegalArgumentException, which is not caught here and reaches the caller; the
         * finally block still closes the cursor.
         */
        public static DownloadInfo queryById(Context context, long downloadId) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Cursor c = null;
            try {
                c = manager.query(query);
            } catch (Exception e) {
                if (LogUtil.enable()) {
                    LogUtil.e("DownloadInstallManager", "Query download from DownloadManager failed - " + e.toString());
                }
                return null;
            }

            try {
                if (c != null && c.moveToFirst()) {
                    return fromCursor(c);
                }
                return null;
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }

        private static DownloadInfo fromCursor(Cursor cursor) {
            int idColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID);
            int titleColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE);
            int statusColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS);
            int reasonColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON);
            int bytesSofarColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            int totalBytesColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
            int localUriColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI);
            int uriColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI);
            // Before Honeycomb the raw "file_path" column name is used, because
            // COLUMN_LOCAL_FILENAME exists only from that API level.
            int filePathColumn = cursor.getColumnIndexOrThrow(
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                            DownloadManager.COLUMN_LOCAL_FILENAME : "file_path");

            DownloadInfo ret = new DownloadInfo();
            ret.id = cursor.getLong(idColumn);
            ret.status = cursor.getInt(statusColumn);
            ret.reason = cursor.getInt(reasonColumn);
            ret.bytesSoFar = cursor.getInt(bytesSofarColumn);
            ret.totalBytes = cursor.getInt(totalBytesColumn);
            ret.localUri = cursor.getString(localUriColumn);
            ret.uri = cursor.getString(uriColumn);
            cursor.getString(titleColumn);
            // DownloadFileHelper resolves path from the file-name column and the local-URI column
            // together.
            ret.path = DownloadFileHelper.getFilePath(cursor, filePathColumn, localUriColumn);
            return ret;
        }

        /**
         * Used for logging; localUri and uri are left out.
         */
        @Override
        public String toString() {
            return "id: " + id + "; status: " + status + "; reason: " + reason + "; currBytes: " + bytesSoFar
                    + "; totalBytes: " + totalBytes + "; path: " + path;
        }
    }
}
