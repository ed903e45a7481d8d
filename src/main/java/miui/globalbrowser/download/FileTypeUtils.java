/*
 * Classifies downloaded files by MIME type and extension and turns that into things the UI shows:
 * readable size strings, file-type icons, thumbnails and display names. The MIME checks (image,
 * video, audio, HLS) are also what the download helpers use to choose how a file opens.
 * setFileIcon picks an icon family by MIME prefix and then hands the extension to that family's
 * picker, which falls back to a generic icon. Everything is static, and the only fields are size
 * constants.
 */
package miui.globalbrowser.download;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

import java.math.BigDecimal;
import java.text.DateFormat;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common_business.intent.IntentUtils;
import miui.globalbrowser.privatefolder.PrivateFolderHelper;

public class FileTypeUtils {
    /**
     * Divisors for each unit, all powers of 1024: 2^30 bytes for GB, 2^10 for KB, 2^20 for MB and
     * 2^40 for TB.
     */
    private static final long GB = 1073741824;
    private static final long KB = 1024;
    private static final long MB = 1048576;
    private static final long TB = 1099511627776L;

    static {
        DateFormat.getDateInstance(DateFormat.SHORT);
        new LruCache<>(10);
    }

    /**
     * Picks the unit by shifting 10 bits at a time, capped at TB. Zero or negative sizes stay in
     * B. The division keeps `level` decimals, rounding half up. Example: 1600 bytes at
     * level 2 gives 1.5625, rounded to 1.56. The KB step then cuts it to one decimal, giving
     * "1.5KB".
     */
    public static String formatFileSize(long size, int level) {
        int unitIndex = 0;
        double mSize = size;
        long divider = KB;
        // Each pass divides by 1024; the loop stops at the first zero or at unitIndex 4. Example:
        // 5,000,000 becomes 4882 (KB), then 4 (MB), then 0, so the unit is MB.
        do {
            size >>= 10;
            if (size <= 0) {
                break;
            }
            unitIndex++;
        } while (unitIndex != 4);
        String unitStr = "";
        switch (unitIndex) {
            case 1:
                unitStr = "KB";
                divider = KB;
                break;
            case 2:
                unitStr = "MB";
                divider = MB;
                break;
            case 3:
                unitStr = "GB";
                divider = GB;
                break;
            case 4:
                unitStr = "TB";
                divider = TB;
                break;
            default:
                unitStr = "B";
                divider = 1;
                break;
        }
        // Continuing the example at level 1: 5,000,000 / 1,048,576 = 4.768…, rounded half up to
        // 4.8, giving "4.8MB"; MB, GB and TB keep the full rounded text.
        double scaledSize = new BigDecimal(mSize).divide(new BigDecimal(divider), level, BigDecimal.ROUND_HALF_UP).doubleValue();
        String sizeStr = Double.toString(scaledSize);
        // With level 0 any ".0" that Double.toString adds is cut at the '.' (char 46). Example:
        // 1600 bytes gives 1.5625, rounded to 2, printed "2.0", returned as "2KB".
        if (level == 0) {
            int index = sizeStr.indexOf(46);
            if (-1 != index) {
                return sizeStr.substring(0, index) + unitStr;
            }
            return sizeStr + unitStr;
        }
        // Bytes are whole numbers, so the decimal part is dropped: 500 bytes at level 2 gives
        // "500.0" and then "500B".
        if (unitStr.equals("B")) {
            sizeStr = sizeStr.substring(0, sizeStr.indexOf(46));
        }
        if (unitStr.equals("KB")) {
            int idx = sizeStr.indexOf(46);
            if (idx != -1) {
                sizeStr = sizeStr.substring(0, idx + 2);
            } else {
                sizeStr = sizeStr + ".0";
            }
        }
        return sizeStr + unitStr;
    }

    /**
     * Prefers the type implied by the file's extension when MimeTypeMap knows it and it differs
     * from the current type (ignoring case); otherwise the current type is kept. A dot at index 0
     * is not treated as an extension.
     */
    public static String getMimeType(String currentMimeType, String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            int lastDot = filePath.lastIndexOf('.');
            if (lastDot > 0 && lastDot < filePath.length()) {
                String extension = filePath.substring(lastDot + 1);
                // "m3u8" is mapped by hand to the HLS type before the platform lookup, so such
                // files always count as HLS. The match is case-sensitive.
                if ("m3u8".equals(extension)) {
                    return "application/vnd.apple.mpegurl";
                }
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (!(TextUtils.isEmpty(mimeType) || mimeType.equalsIgnoreCase(currentMimeType))) {
                    return mimeType;
                }
            }
        }
        return currentMimeType;
    }

    /**
     * Returns the generic music icon for empty or unlisted extensions; only mp3 and wma have their
     * own icons, matched ignoring case.
     */
    public static int getAudioIcon(String fileExtension) {
        int fileType = R.drawable.file_type_music;
        if (TextUtils.isEmpty(fileExtension)) {
            return fileType;
        }
        if (fileExtension.equalsIgnoreCase("mp3")) {
            return R.drawable.file_type_mp3;
        }
        if (fileExtension.equalsIgnoreCase("wma")) {
            return R.drawable.file_type_wma;
        }
        return fileType;
    }

    /**
     * Maps Office, PDF, archive and APK extensions, ignoring case, to their icons; anything else
     * gets the unknown-file icon.
     */
    private static int getDocumentIcon(String fileExtension) {
        int fileType = R.drawable.file_type_unknown;
        if (TextUtils.isEmpty(fileExtension)) {
            return fileType;
        }
        if (fileExtension.equalsIgnoreCase("doc") || fileExtension.equalsIgnoreCase("docx") || fileExtension.equalsIgnoreCase("dot") || fileExtension.equalsIgnoreCase("dotx")) {
            return R.drawable.file_type_doc;
        } else if (fileExtension.equalsIgnoreCase("xls") || fileExtension.equalsIgnoreCase("xlsx") || fileExtension.equalsIgnoreCase("xlt") || fileExtension.equalsIgnoreCase("xltx")) {
            return R.drawable.file_type_xls;
        } else if (fileExtension.equalsIgnoreCase("ppt") || fileExtension.equalsIgnoreCase("pptx") || fileExtension.equalsIgnoreCase("pot") || fileExtension.equalsIgnoreCase("potx")) {
            return R.drawable.file_type_ppt;
        } else if (fileExtension.equalsIgnoreCase("pdf")) {
            return R.drawable.file_type_pdf;
        } else if (fileExtension.equalsIgnoreCase("rar")) {
            return R.drawable.file_type_rar;
        } else if (fileExtension.equalsIgnoreCase("zip")) {
            return R.drawable.file_type_zip;
        } else if (fileExtension.equalsIgnoreCase("apk")) {
            return R.drawable.file_type_apk;
        } else {
            return fileType;
        }
    }

    /**
     * The extension is the text after the last dot, but only if that dot comes after the last '/'
     * (char 47) and is not the final character. Example: "/dl/v1.2/file" has none, so the
     * extension comes from mimeType via MimeTypeMap, which may return null.
     */
    public static String getFileExtension(String mimeType, String filePath) {
        String result = null;
        if (!TextUtils.isEmpty(filePath)) {
            int dotPos = filePath.lastIndexOf(".");
            int noExtension;
            if (dotPos < 0 || dotPos < filePath.lastIndexOf(47) || dotPos == filePath.length() - 1) {
                noExtension = 1;
            } else {
                noExtension = 0;
            }
            if (noExtension == 0) {
                result = filePath.substring(dotPos + 1);
            }
        }
        if (TextUtils.isEmpty(result)) {
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        return result;
    }

    private static int getImageIcon(String fileExtension) {
        return R.drawable.file_type_image;
    }

    /**
     * Used only for MIME types that MimeTypeMap does not know; gives the WPS icon for a "wps"
     * extension and the unknown icon otherwise.
     */
    private static int getWpsIcon(String fileExtension) {
        int fileType = R.drawable.file_type_unknown;
        if (TextUtils.isEmpty(fileExtension) || !fileExtension.equalsIgnoreCase("wps")) {
            return fileType;
        }
        return R.drawable.file_type_wps;
    }

    /**
     * Private-folder files are stored under encoded names, so the name is decoded only when the
     * path lies in that folder.
     */
    public static String getDisplayName(String path, String fileName) {
        if (PrivateFolderHelper.isInFolder(path)) {
            return PrivateFolderHelper.decodeFileName(fileName);
        }
        return fileName;
    }

    /**
     * Plain text by default; xml and html extensions get their own icons, matched ignoring case.
     */
    private static int getTextIcon(String fileExtension) {
        int fileType = R.drawable.file_type_txt;
        if (TextUtils.isEmpty(fileExtension)) {
            return fileType;
        }
        if (fileExtension.equalsIgnoreCase("xml")) {
            return R.drawable.file_type_xml;
        }
        if (fileExtension.equalsIgnoreCase("html")) {
            return R.drawable.file_type_html;
        }
        return fileType;
    }

    public static int getVideoIcon(String videoName) {
        return R.drawable.file_type_video;
    }

    public static boolean isHlsUri(Uri uri) {
        // The empty override leaves inference to the URI itself.
        return Util.inferContentType(uri, "") == C.TYPE_HLS;
    }

    public static boolean isHlsMimeType(String mimeType) {
        return "application/vnd.apple.mpegurl".equals(mimeType);
    }

    /**
     * MimeTypeMap is checked first, so the prefix test runs only on types the platform map knows.
     */
    public static boolean isAudioMimeType(String mimeType) {
        return MimeTypeMap.getSingleton().hasMimeType(mimeType) && mimeType.startsWith("audio/");
    }

    public static boolean isImageMimeType(String mimeType) {
        return MimeTypeMap.getSingleton().hasMimeType(mimeType) && mimeType.startsWith("image/");
    }

    public static boolean isVideoMimeType(String mimeType) {
        return MimeTypeMap.getSingleton().hasMimeType(mimeType) && mimeType.startsWith("video/");
    }

    public static void loadThumbnail(ImageView iconView, String imgSrc, String filePath, String mimeType, String fileExtension) {
        loadThumbnailWithRatio(iconView, imgSrc, filePath, mimeType, fileExtension, 0.0f);
    }

    /**
     * Without an image source, or for a non-image type, a static type icon is shown; otherwise
     * ImageLoader loads imgSrc, with the generic image icon passed for both drawable arguments.
     */
    public static void loadThumbnailWithRatio(ImageView iconView, String imgSrc, String filePath, String mimeType, String fileExtension, float ratio) {
        if (TextUtils.isEmpty(imgSrc) || !isImageMimeType(mimeType)) {
            setFileIcon(iconView, mimeType, fileExtension);
        } else {
            ImageLoader.load(imgSrc, iconView, getImageIcon(fileExtension), getImageIcon(fileExtension));
        }
    }

    private static void setFileIcon(ImageView imageView, String mimeType, String extension) {
        int resId = R.drawable.file_type_unknown;
        // Known types are sorted by MIME prefix. The HLS branch is reached only when MimeTypeMap
        // does not know the type, and anything else falls to the WPS check.
        if (MimeTypeMap.getSingleton().hasMimeType(mimeType)) {
            if (mimeType.startsWith("audio/")) {
                resId = getAudioIcon(extension);
            } else if (mimeType.startsWith("image/")) {
                resId = getImageIcon(extension);
            } else if (mimeType.startsWith("text/")) {
                resId = getTextIcon(extension);
            } else if (mimeType.startsWith("video/")) {
                resId = getVideoIcon(extension);
            } else if (mimeType.startsWith("application/")) {
                resId = getDocumentIcon(extension);
            } else {
                resId = R.drawable.file_type_unknown;
            }
        } else if (isHlsMimeType(mimeType)) {
            resId = getVideoIcon(extension);
        } else {
            resId = getWpsIcon(extension);
        }
        imageView.setImageResource(resId);
        // The view is made visible explicitly, since it may have been hidden before.
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the activity from IntentUtils.newTabIntent, with the given activity as the caller.
     */
    public static void openDownloadManager(Activity activity) {
        activity.startActivity(IntentUtils.newTabIntent(activity));
    }
}
