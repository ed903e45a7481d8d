/*
 * Finishes adding a speed-dial entry on the IO executor. It prepares the page favicon, saves it
 * for the URL, queues SpeedDialInsertTask on the IO thread to insert the site row, and posts code
 * 65 to the controller's handler for the confirmation toast. Code 65 is posted right after
 * queuing, so the toast does not wait for the insert.
 */
package com.miui.org.chromium.chrome.browser.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import miui.globalbrowser.common_business.intent.IoThreadHelper;
import miui.globalbrowser.homepage.utils.QuicklinkUtils;

class SpeedDialAddTask implements Runnable {
    final PortalMenuController controller;
    final Bitmap bitmap;
    final Context context;
    final String url;
    final String title;

    SpeedDialAddTask(PortalMenuController controller, Bitmap bitmap, Context context, String url, String title) {
        this.controller = controller;
        this.bitmap = bitmap;
        this.context = context;
        this.url = url;
        this.title = title;
    }

    @Override
    public void run() {
        // With no activity, no icon is saved, no row is queued and no toast is posted.
        if (controller.activity == null) {
            return;
        }
        Bitmap favicon = bitmap;
        // Example: 100×100 at 4 bytes per pixel is 40000 bytes, or 39 after integer division,
        // which is above 32, so the icon is re-encoded. 90×90 is 32400 bytes, or 31, so it is kept
        // as is.
        if (favicon != null && favicon.getByteCount() / 1024 > 32) {
            // Re-encode large icons as PNG; no icon is stored if that fails
            favicon = null;
            ByteArrayOutputStream out = null;
            try {
                out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                byte[] bytes = out.toByteArray();
                favicon = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (IOException e) {
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception ignored) {
                }
            }
        }
        QuicklinkUtils.saveQuicklinkIconOnIOThread(context, url, favicon);
        IoThreadHelper.postToIoThread(new SpeedDialInsertTask(this));
        controller.messageHandler.sendEmptyMessage(65);
    }
}
