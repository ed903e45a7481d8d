/*
 * Builds and launches share chooser intents for web pages and images. shareWebPage and shareImage
 * pick a bitmap and fill in default text. startShare then strips a fixed string resource out of
 * the text and subject and chooses the MIME type from shareType. For image shares it writes the
 * bitmap as a JPEG into the app's share folder on external storage and attaches that file as a
 * stream. The file name comes from the title and link, so the same pair overwrites the same file.
 */
package com.miui.org.chromium.chrome.browser.share;

import com.miui.org.chromium.chrome.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.miui.org.chromium.chrome.browser.tab.Tab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.intent.DeviceInfo;

public class ShareHelper {
    /**
     * Returns the file URI, or null when the bitmap is null or writing throws; an existing file of
     * the same name is overwritten. The stream is closed in finally on both success and failure.
     */
    private static Uri saveShareImage(Context context, Bitmap bitmap, String saveFileName) {
        FileOutputStream fos = null;
        if (bitmap != null) {
            try {
                File shareDir = getShareDirectory(context);
                if (!shareDir.exists()) {
                    shareDir.mkdirs();
                }
                File imageFile = new File(shareDir, saveFileName);
                fos = new FileOutputStream(imageFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                return  Uri.fromFile(imageFile);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Removes every occurrence of s from text; null or empty text is returned unchanged.
     */
    private static String stripText(String s, String text) {
        if (!TextUtils.isEmpty(text)) {
            if (text.contains(s)) {
                text = text.replace(s, "");
            }
        }
        return text;
    }

    /**
     * Falls back to "share.jpg" only when both are null; otherwise null becomes the text "null" in
     * the concatenation. Example: title null, link "x" hashes "nullx"; a negative hash gives a
     * name such as "share_-42.jpg".
     */
    private static String createImageFileName(String title, String link) {
        String saveFileName = "share.jpg";
        if (!(title == null && link == null)) {
            saveFileName = "share_" + (title + link).hashCode() + ".jpg";
        }
        return saveFileName;
    }

    /**
     * Resolves to Android/data/<package>/cache/share/ under the external storage root and creates
     * it on demand without checking the mkdirs result.
     */
    public static File getShareDirectory(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName() + "/cache/share/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * shareType must be non-null; "IMAGE" attaches the saved bitmap file, and any other value
     * shares plain text.
     */
    public static void startShare(Activity context, String text, String title, String link, Bitmap bitmap, String imagePath, String referer, String shareType) {
        if (context == null) {
            return;
        }
        text = stripText(context.getString(R.string.share_by_yidianzixun), text);
        String subject = stripText(context.getString(R.string.share_by_yidianzixun), title);
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        File shareDir = getShareDirectory(applicationContext);
        String saveFileName = createImageFileName(title, link);
        if (shareType.equals("IMAGE")) {
            intent.setType("image/*");
            // The URI returned here is not used; both branches below build the file's URI again
            // from shareDir and saveFileName.
            saveShareImage(applicationContext, bitmap, saveFileName);
            if (DeviceInfo.isAtLeastNougat()) {
                Uri uri = FileProvider.getUriForFile(context.getApplicationContext(), "com.miui.browser.mini.fileprovider", new File(shareDir, saveFileName));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Uri uri = Uri.fromFile(new File(shareDir, saveFileName));
                if (uri != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
            }
        } else {
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The link is attached for both share types.
        intent.putExtra("com.miui.share.extra.url", link);

        if (context != null) {
            context.startActivity(Intent.createChooser(intent, applicationContext.getString(R.string.miuishare_title_share)));
        }
    }

    /**
     * With no imagePath a fresh thumbnail of the tab is captured; otherwise the file is decoded,
     * and the tab's thumbnail is used if decoding returns null or runs out of memory.
     */
    public static void shareWebPage(Activity context, Tab tab, String title, String link, String summary, String imagePath, String referer) {
        if (tab == null) {
            return;
        }
        Bitmap bitmap = null;
        if (imagePath == null) {
            tab.captureThumbnail(false);
            bitmap = tab.getThumbnailSync();
        } else {
            try {
                bitmap = BitmapFactory.decodeFile(imagePath);
            } catch (OutOfMemoryError e) {
            }
            if (bitmap == null) {
                bitmap = tab.getThumbnailSync();
            }
        }
        if (TextUtils.isEmpty(summary)) {
            // The default summary formats share_page_text with the tab's title and URL.
            summary = context.getString(R.string.share_page_text, tab.getTitle(), tab.getUrl());
        }
        if (TextUtils.isEmpty(title)) {
            title = tab.getTitle();
        }
        if (TextUtils.isEmpty(link)) {
            link = tab.getUrl();
        }

        // "WEB" is not "IMAGE", so this share takes the text/plain branch and writes no image
        // file.
        startShare(context, summary, title, link, bitmap, imagePath, referer, "WEB");

        if (context != null) {
            Analytics.track("port_share");
        }
    }

    /**
     * A decode failure or out-of-memory error leaves bitmap null, and saveShareImage then writes
     * nothing.
     */
    public static void shareImage(Activity context, String title, String summary, String link, String imagePath, String referer) {
        if (imagePath == null) {
            return;
        }
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeFile(imagePath);
        } catch (OutOfMemoryError e) {
        }

        if (TextUtils.isEmpty(summary)) {
            summary = context.getString(R.string.share_image_title);
        }
        if (TextUtils.isEmpty(title)) {
            // An empty title becomes null so createImageFileName can fall back; example: title ""
            // with link null gives "share.jpg".
            title = null;
        }

        startShare(context, summary, title, link, bitmap, imagePath, referer, "IMAGE");

        if (context != null) {
            Analytics.track("port_share");
        }
    }
}
