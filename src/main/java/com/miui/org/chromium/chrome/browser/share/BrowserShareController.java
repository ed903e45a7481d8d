/*
 * Builds and launches a system share chooser for either a web page or an image. shareCurrentPage
 * and shareImage choose the text, title, url and bitmap, falling back to defaults, then hand them
 * to share and report what was shared. share strips a string resource from the text and title and
 * picks a MIME type. For images it writes the bitmap as a JPEG into an external cache folder,
 * under a name hashed from the title and url, and attaches that file. On devices with N behaviour
 * the file goes as a FileProvider content uri, otherwise as a file uri.
 */
package com.miui.org.chromium.chrome.browser.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import miui.globalbrowser.common_business.report.BrowserReportUtils;
import miui.globalbrowser.common_business.utils.DeviceUtils;
import miui.globalbrowser.homepage.utils.HomepageUtil;

public class BrowserShareController {
    /**
     * Does nothing when tab is null. With no image path it captures a fresh thumbnail and reads it
     * synchronously. Otherwise it decodes the file, and if that yields null or runs out of memory
     * it uses the tab's existing thumbnail. Empty text, title or url fall back to the tab's
     * values.
     */
    public static void shareCurrentPage(Activity activity, Tab tab, String title, String url,
            String shareText, String shareImageUrl, String shareNightMode) {
        if (tab != null) {
            Bitmap screenShotBl = null;
            if (shareImageUrl == null) {
                tab.captureThumbnail(false);
                screenShotBl = tab.getThumbnailSync();
            } else {
                try {
                    screenShotBl = BitmapFactory.decodeFile(shareImageUrl);
                } catch (OutOfMemoryError error) {

                }
                if (screenShotBl == null) {
                    screenShotBl = tab.getThumbnailSync();
                }
            }

            share(activity, TextUtils.isEmpty(shareText) ? activity.getString(
                    R.string.share_page_text, tab.getTitle(), tab.getUrl()) : shareText,
                    TextUtils.isEmpty(title) ? tab.getTitle() : title,
                    TextUtils.isEmpty(url) ? tab.getUrl() : url,
                    screenShotBl, shareImageUrl, shareNightMode, "WEB");

            // Uses the same fallback as the share call so that the reported url matches the shared
            // one.
            String realUrl = TextUtils.isEmpty(url) ? tab.getUrl() : url;
            if (activity != null && !TextUtils.isEmpty(realUrl)) {
                BrowserReportUtils.report("port_share", "share_url", HomepageUtil.getReportWrapperUrl(realUrl));
            }
        }
    }

    /**
     * Does nothing when shareImageUrl is null. A failed decode leaves the bitmap null, and share
     * then writes no file. An empty title becomes null, which changes the file name getFileName
     * builds.
     */
    public static void shareImage(Activity activity, String title, String shareText, String url,
            String shareImageUrl, String shareNightMode) {
        if (shareImageUrl != null) {
            Bitmap screenShotBl = null;
            try {
                screenShotBl = BitmapFactory.decodeFile(shareImageUrl);
            } catch (OutOfMemoryError error) {

            }
            share(activity, TextUtils.isEmpty(shareText) ? activity.getString(
                    R.string.share_image_text) : shareText, TextUtils.isEmpty(title) ? null
                    : title, url, screenShotBl, shareImageUrl, shareNightMode, "IMAGE");
            // Reports the share text rather than a url under the "share_url" key.
            String realShareText = TextUtils.isEmpty(shareText) ? activity.getString(
                    R.string.share_image_text) : shareText;
            if (activity != null && !TextUtils.isEmpty(realShareText)) {
                BrowserReportUtils.report("port_share", "share_url", realShareText);
            }
        }
    }

    /**
     * @param type "WEB" or "IMAGE"
     */
    public static void share(Activity activity, String shareText, String title, String url,
            Bitmap screenShot, String shareImageUrl, String shareNightMode, String type) {
        if (activity == null) {
            return;
        }
        // Removes every occurrence of the resource string; null or empty values pass through
        // unchanged.
        shareText = deleteString(activity.getString(R.string.share_by_yidianzixun), shareText);
        title = deleteString(activity.getString(R.string.share_by_yidianzixun), title);

        Context context = activity.getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        File shareDir = getShareDir(context);
        // Computed for both types, but only the image path uses the name.
        String name = getFileName(title, url);

        // Any type other than "IMAGE", "WEB" included, is shared as plain text, so the bitmap is
        // ignored on this path.
        if (!type.equals("IMAGE")) {
            // share link message
            intent.setType("text/plain");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            // share image
            intent.setType("image/*");
            createScreenShot(context, screenShot, name);
            // A content uri needs the read-permission grant so the receiving app can open the
            // file.
            if (DeviceUtils.isNBehaviorEnabled()) {
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity.getApplicationContext(), "com.miui.browser.mini.fileprovider",
                        new File(shareDir, name)));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // Points at the same file createScreenShot wrote, since both use getShareDir and
                // the same name.
                Uri uri = Uri.fromFile(new File(shareDir, name));
                if (uri != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                }
            }
        }

        // Share targets that know this key can read the url from it; the value may be null.
        intent.putExtra("com.miui.share.extra.url", url);
        if (activity != null) {
            activity.startActivity(Intent.createChooser(intent,
                    context.getString(R.string.miuishare_title_share)));
        }
    }

    /**
     * oriStr is the text removed and oldS the source, so deleteString("ab", "xaby") returns "xy".
     */
    private static String deleteString(String oriStr, String oldS) {
        if (!TextUtils.isEmpty(oldS) && oldS.contains(oriStr)) {
            return oldS.replace(oriStr, "");
        } else {
            return oldS;
        }
    }

    /**
     * Resolves to Android/data/<package>/cache/share/ under the external storage root and creates
     * the folders when absent.
     */
    public static File getShareDir(Context context) {
        File root = Environment.getExternalStorageDirectory();
        File file = new File(root,
                "Android/data/" + context.getPackageName() + "/cache/share/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * Only when both are null is the fixed name used. Otherwise concatenation turns a null part
     * into "null", so title null and url "u" hashes "nullu". Equal inputs always give the same
     * name, so sharing again overwrites the earlier file.
     */
    private static String getFileName(String title, String url) {
        if (title == null && url == null) {
            return "share.jpg";
        } else {
            return "share_" + (title + url).hashCode() + ".jpg";
        }
    }

    /**
     * Returns null without writing when the bitmap is null. Otherwise it writes a quality-100 JPEG
     * into the share folder and returns its file uri. Any exception is printed and yields null,
     * and the finally block closes the stream in every case. share ignores the returned uri.
     */
    private static Uri createScreenShot(Context context, Bitmap screenShotBl, String name) {
        FileOutputStream o = null;
        Uri uri = null;
        if (null == screenShotBl) {
            return null;
        }

        try {
            File shareFile = getShareDir(context);

            if (!shareFile.exists()) {
                shareFile.mkdirs();
            }

            File screenShot = new File(shareFile, name);
            o = new FileOutputStream(screenShot);
            screenShotBl.compress(Bitmap.CompressFormat.JPEG, 100, o);
            o.flush();
            uri = Uri.fromFile(screenShot);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != o) {
                try {
                    o.close();
                } catch (IOException ex) {
                }
            }
        }
        return uri;
    }
}
