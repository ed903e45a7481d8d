/*
 * Static helpers for download screens: human-readable byte sizes, MIME and extension handling, and
 * picking the icon shown for a file. retrieveAndSetIcon loads a remote thumbnail for pictures and
 * otherwise picks a drawable by MIME family through setDefaultIcon and the per-type helpers.
 * obtainApkIcon reads an APK's icon on a background thread and sets it on the UI thread. It keeps
 * the icon in a ten-entry LRU cache keyed by download id, which clearApkIconCache empties. The
 * remaining helpers are independent lookups over MimeTypeMap and the private folder's name
 * encoding.
 */
package miui.globalbrowser.download;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.math.BigDecimal;
import java.text.DateFormat;

import miui.globalbrowser.common.img.ImageUtils;
import miui.globalbrowser.common.threadpool.BackgroundHandler;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.drawable.RoundedBitmapDrawable;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.privatefolder.PrivateFolderUtils;

public class DownloadUtils {
    /**
     * Short date format for the default locale, created once at class load.
     */
    public static DateFormat mDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    /**
     * LruCache counts each entry as size 1 by default, so at most 10 icons are kept, shared by
     * every caller.
     */
    private static final LruCache<Integer, Drawable> sApkIconCache = new LruCache<>(10);

    /**
     * type is the number of decimal places. The loop shifts by 10 bits until the value reaches
     * zero or four steps are taken, so iCount picks the unit, capped at TB. Example: 1536 with
     * type 1 gives iCount 1, 1536/1024 is 1.5 at scale 1, and the KB branch returns "1.5KB".
     */
    public static String convertFileSize(long Size, int type) {
        long uSize = 0;
        int iCount = 0;
        double calSize = Size;
        String strType = "";
        do {
            Size = Size >> 10;
        } while (Size > 0 && ++iCount != 4);

        switch (iCount) {
            case 0:
                uSize = 1;
                strType = "B";
                break;
            case 1:
                uSize = 1024;
                strType = "KB";
                break;
            case 2:
                uSize = 1024 * 1024;
                strType = "MB";
                break;
            case 3:
                uSize = 1024 * 1024 * 1024;
                strType = "GB";
                break;
            case 4:
                // The (long) cast makes this product long; in int arithmetic 1024 to the fourth
                // power overflows to 0.
                uSize = 1024 * 1024 * 1024 * (long) 1024;
                strType = "TB";
                break;
        }

        BigDecimal bigDeci1 = new BigDecimal(calSize);
        BigDecimal bigDeci2 = new BigDecimal(uSize);
        // Rounds half up at scale type; converting back to double can drop trailing zeros, so 1.50
        // at type 2 prints as "1.5".
        BigDecimal outDeci = bigDeci1.divide(bigDeci2, type, BigDecimal.ROUND_HALF_UP);
        double outSize = outDeci.doubleValue();
        String sizeStr = Double.toString(outSize);
        // type 0 cuts the fraction that Double.toString adds, e.g. 500 bytes gives "500.0" and
        // then "500B".
        if (type == 0) {
            int cutIndex = sizeStr.indexOf('.');
            if (-1 == cutIndex) {
                sizeStr += strType;
            } else {
                sizeStr = sizeStr.substring(0, cutIndex) + strType;
            }
        } else {
            // Byte values keep no fraction; Double.toString always contains a dot here.
            if (strType.equals("B")) {
                int segFirst = sizeStr.indexOf('.');
                sizeStr = sizeStr.substring(0, segFirst);
            }
            // KB keeps one decimal by truncation, so type 2 with 1.53 becomes "1.5KB", while MB,
            // GB and TB keep whatever Double.toString produced.
            if (strType.equals("KB")) {
                int segFirst = sizeStr.indexOf('.');
                if (segFirst != -1) {
                    sizeStr = sizeStr.substring(0, segFirst + 2);
                } else {
                    sizeStr += ".0";
                }
            }
            sizeStr += strType;
        }
        return sizeStr;
    }
    public static void startDownloadListActivity(Activity activity) {
        activity.startActivity(
                new Intent(activity, DownloadManagementActivity.class));
    }

    public static void retrieveAndSetIcon(ImageView imageView, String url, String cookie,
                                          String mimeType, String fileName) {
        // Delegates with radiusFactor 0.
        retrieveAndSetIcon(imageView, url, cookie, mimeType, fileName, 0);
    }

    public static void retrieveAndSetIcon(ImageView imageView, String url, String cookie,
                                          String mimeType, String fileName, float radiusFactor) {
        // Pictures with a URL load remotely through ImageUtils, with the image icon id passed in
        // both resource slots; everything else, including pictures without a URL, gets a static
        // type icon.
        if (!TextUtils.isEmpty(url) && isPicture(mimeType) ) {
            int resId = getImageFileIconId(fileName);
            ImageUtils.displayImage(url, imageView, resId, resId, null);
        } else {
            setDefaultIcon(imageView, mimeType, fileName);
        }
    }

    private static void setDefaultIcon(ImageView imageView, final String mimeType,
                                       final String fileName) {
        int iconId = R.drawable.file_type_unknown;
        // Only MIME types that MimeTypeMap knows take the family branches. A known type outside
        // the five families keeps the unknown icon, and unknown types go to getOtherFileIconId.
        if (MimeTypeMap.getSingleton().hasMimeType(mimeType)) {
            if (mimeType.startsWith("audio/")) {
                iconId = getAudioFileIconId(fileName);
            } else if (mimeType.startsWith("image/")) {
                iconId = getImageFileIconId(fileName);
            } else if (mimeType.startsWith("text/")) {
                iconId = getTextFileIconId(fileName);
            } else if (mimeType.startsWith("video/")) {
                iconId = getVideoFileIconId(fileName);
            } else if (mimeType.startsWith("application/")) {
                iconId = getBinaryFileIconId(fileName);
            }
        } else {
            iconId = getOtherFileIconId(fileName);
        }
        imageView.setImageResource(iconId);
        imageView.setVisibility(View.VISIBLE);
    }

    private static int getVideoFileIconId(String fileName) {
        return R.drawable.file_type_video;
    }

    private static int getImageFileIconId(String fileName) {
        return R.drawable.file_type_image;
    }

    /**
     * xml and html get their own icon; every other value, including an empty one, keeps the plain
     * text icon.
     */
    private static int getTextFileIconId(String fileName) {
        int iconId = R.drawable.file_type_txt;
        if (!TextUtils.isEmpty(fileName)) {
            if (fileName.equalsIgnoreCase("xml")) {
                iconId = R.drawable.file_type_xml;
            } else if (fileName.equalsIgnoreCase("html")) {
                iconId = R.drawable.file_type_html;
            }
        }
        return iconId;
    }

    /**
     * These helpers compare fileName to bare extensions while ignoring case, so a match needs the
     * value itself to be, for example, "pdf" rather than "report.pdf"; any other value keeps the
     * default.
     */
    private static int getBinaryFileIconId(String fileName) {
        int iconId = R.drawable.file_type_unknown;
        if (!TextUtils.isEmpty(fileName)) {
            if (fileName.equalsIgnoreCase("doc") || fileName.equalsIgnoreCase("docx")
                    || fileName.equalsIgnoreCase("dot") || fileName.equalsIgnoreCase("dotx")) {
                iconId = R.drawable.file_type_doc;
            } else if (fileName.equalsIgnoreCase("xls") || fileName.equalsIgnoreCase("xlsx")
                    || fileName.equalsIgnoreCase("xlt") || fileName.equalsIgnoreCase("xltx")) {
                iconId = R.drawable.file_type_xls;
            } else if (fileName.equalsIgnoreCase("ppt") || fileName.equalsIgnoreCase("pptx")
                    || fileName.equalsIgnoreCase("pot") || fileName.equalsIgnoreCase("potx")) {
                iconId = R.drawable.file_type_ppt;
            } else if (fileName.equalsIgnoreCase("pdf")) {
                iconId = R.drawable.file_type_pdf;
            } else if (fileName.equalsIgnoreCase("rar")) {
                iconId = R.drawable.file_type_rar;
            } else if (fileName.equalsIgnoreCase("zip")) {
                iconId = R.drawable.file_type_zip;
            } else if (fileName.equalsIgnoreCase("apk")) {
                iconId = R.drawable.file_type_apk;
            }
        }
        return iconId;
    }

    private static int getOtherFileIconId(String fileName) {
        int iconId = R.drawable.file_type_unknown;
        if (!TextUtils.isEmpty(fileName)) {
            if (fileName.equalsIgnoreCase("wps")) {
                iconId = R.drawable.file_type_wps;
            }
        }
        return iconId;
    }

    /**
     * mp3 and wma get specific icons by the same bare-extension match; anything else gets the
     * generic music icon.
     */
    public static int getAudioFileIconId(String fileName) {
        int iconId = R.drawable.file_type_music;
        if (!TextUtils.isEmpty(fileName)) {
            if (fileName.equalsIgnoreCase("mp3")) {
                iconId = R.drawable.file_type_mp3;
            } else if (fileName.equalsIgnoreCase("wma")) {
                iconId = R.drawable.file_type_wma;
            }
        }
        return iconId;
    }
    /**
     * A trailing extension counts only when a dot comes after the last slash and is not the final
     * character. "a/b.tar.gz" gives "gz", while "dir.v2/file" and "name." fall back to the MIME
     * lookup, which can return null.
     */
    public static String getExtension(String mimeType, String filename) {
        String extension = null;
        if (!TextUtils.isEmpty(filename)) {
            int dotIndex = filename.lastIndexOf(".");
            boolean missingExtension = dotIndex < 0
                    || dotIndex < filename.lastIndexOf('/')
                    || dotIndex == filename.length() - 1;
            if (!missingExtension) {
                extension = filename.substring(dotIndex + 1);
            }
        }
        // Fall back to an extension based on the mime-type
        if (TextUtils.isEmpty(extension)) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        return extension;
    }

    /**
     * Private-folder files store an encoded name, which is decoded here; other names are returned
     * as given.
     */
    public static String getRealFileName(String filePath, String fileName) {
        String name = fileName;
        if (PrivateFolderUtils.isPrivateFile(filePath)) {
            name = PrivateFolderUtils.decodePrivateFileName(fileName);
        }
        return name;
    }

    public static void obtainApkIcon(final Context context, final String apkFilePath,
                                     final ImageView imageView, boolean isCloudFile,
                                     final int downloadId) {
        if (context == null || TextUtils.isEmpty(apkFilePath) || imageView == null) {
            return;
        }

        // A hit is keyed only by downloadId, so apkFilePath is not compared. The icon is set at
        // once and no background work starts.
        if (sApkIconCache.get(downloadId) != null) {
            imageView.setImageDrawable(sApkIconCache.get(downloadId));
            return;
        }

        BackgroundHandler.execute(new Runnable() {
            @Override
            public void run() {
                // Archive parsing and icon loading run off the UI thread; a null PackageInfo, as
                // for an unparsable archive, leaves the view unchanged.
                PackageManager pm = context.getPackageManager();
                PackageInfo info = pm.getPackageArchiveInfo(apkFilePath,
                                                            PackageManager.GET_ACTIVITIES);
                if (info != null) {
                    ApplicationInfo appInfo = info.applicationInfo;
                    // Pointing sourceDir and publicSourceDir at the archive lets loadIcon read the
                    // icon from that file.
                    appInfo.sourceDir = apkFilePath;
                    appInfo.publicSourceDir = apkFilePath;
                    try {
                        final Drawable drawable = appInfo.loadIcon(pm);
                        if (drawable != null) {
                            // View updates and cache writes happen on the UI thread. A
                            // BitmapDrawable is wrapped in a RoundedBitmapDrawable, and that
                            // wrapper is what gets cached.
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (drawable instanceof BitmapDrawable) {
                                        RoundedBitmapDrawable d =
                                                new RoundedBitmapDrawable(((BitmapDrawable) drawable).getBitmap(), 10);
                                        imageView.setImageDrawable(d);
                                        sApkIconCache.put(downloadId, d);
                                    } else {
                                        imageView.setImageDrawable(drawable);
                                        sApkIconCache.put(downloadId, drawable);
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Icon loading failures are logged and leave the view as it was.
                        LogUtil.e("DownloadUtils", "getApkIcon: " + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Opens the system's storage screen, where space can be freed.
     */
    public static void openCleanUp(Context context) {
        Intent intent = new Intent(android.provider.Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
        // NEW_TASK lets a non-Activity context start the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void clearApkIconCache() {
        // Drops every cached icon, so the next obtainApkIcon call for any id reloads from the
        // archive.
        sApkIconCache.evictAll();
    }

    /**
     * The text after the URL's last dot is treated as an extension; when MimeTypeMap maps it to a
     * type that differs from contentType ignoring case, that type wins. Example:
     * "application/octet-stream" with ".../doc.pdf" gives "application/pdf". A URL like
     * "x.pdf?a=1" yields "pdf?a=1", which maps to nothing, so contentType stays.
     */
    public static String correctMimeType(String contentType, String urlString) {
        String correctMime = contentType;
        String tempFileName = urlString;
        String fileNameExt = null;
        if (!TextUtils.isEmpty(tempFileName)) {
            int index = tempFileName.lastIndexOf('.');
            // index > 0 skips a dot in the first position; a trailing dot gives an empty
            // extension.
            if (index > 0 && index < tempFileName.length()) {
                fileNameExt = tempFileName.substring(index + 1);
                String mime = MimeTypeMap.getSingleton().
                        getMimeTypeFromExtension(fileNameExt);
                if (!TextUtils.isEmpty(mime) && !mime.equalsIgnoreCase(contentType)) {
                    correctMime = mime;
                }
            }
        }
        return correctMime;
    }

    /**
     * Each media test needs a MIME type that MimeTypeMap knows plus the matching top-level prefix,
     * so an unregistered "video/x-foo" does not count as a video.
     */
    public static boolean isVideo(final String mime) {
        return MimeTypeMap.getSingleton().hasMimeType(mime) && mime.startsWith("video/");
    }

    public static boolean isPicture(final String mime) {
        return MimeTypeMap.getSingleton().hasMimeType(mime) && mime.startsWith("image/");
    }

    public static boolean isMusic(final String mime) {
        return MimeTypeMap.getSingleton().hasMimeType(mime) && mime.startsWith("audio/");
    }
}
