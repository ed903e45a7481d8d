/*
 * Turns a system download-complete broadcast into the app's local "action_download_finish"
 * broadcast. It checks the action and the download id, then asks the DownloadManager for that one
 * row. It stops without sending anything when the row is missing or its status is not successful.
 * The file-path extra is the local URI's path, or the raw URI string when it has no path, or null
 * when the row has no local URI.
 */
package com.miui.org.chromium.chrome.browser;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Hears the system download manager finish a download and tells the browser screen, as its own
 * downloads do ("action_download_finish" with the file's path), so it offers to open it.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }
        // -1 is the default when the extra is missing, so it marks an intent that names no
        // download.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
        if (id == -1L) {
            return;
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            return;
        }
        String path = null;
        // try-with-resources closes the cursor on every path, including the early returns inside
        // the block.
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                return;
            }
            String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
            if (localUri != null) {
                Uri uri = Uri.parse(localUri);
                path = uri.getPath() != null ? uri.getPath() : localUri;
            }
        }
        Intent finished = new Intent("action_download_finish");
        finished.putExtra("browser.download.extra_file_path", path);
        LocalBroadcastManager.getInstance(context).sendBroadcast(finished);
    }
}
