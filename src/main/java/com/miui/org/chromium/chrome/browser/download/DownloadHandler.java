/*
 * Routes browser download requests. onDownloadStart first tries to hand non-attachment content to
 * one of a few listed media apps; otherwise it derives a file name and a corrected MIME type and
 * continues into onDownloadStartNoStreamWithPathAndName. That entry wraps the real work in a
 * storage-permission request when the activity implements PermissionDelegate. The InRunnable
 * variant then checks permission and external storage, validates the URL, and either shows
 * DownloadDialogFragment to pick a path or starts BrowserDownloadManager at once when a target
 * path is given. Separate helpers guess names for image downloads and write data: URLs straight
 * into the download folder.
 */
package com.miui.org.chromium.chrome.browser.download;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.miui.org.chromium.ui.base.PermissionDelegate;
import miui.browser.permission.PermissionHelper;
import miui.globalbrowser.common.reflect.ReflectUtil;
import miui.globalbrowser.common.util.DataUri;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.PermissionUtil;
import miui.globalbrowser.common.util.SafeToast;
import android.net.WebAddress;
import miui.globalbrowser.download.DownloadUtils;
import miui.globalbrowser.download2.manager.BrowserDownloadManager;
import miui.support.app.AlertDialog;

/**
 * Chrome’s onDownloadStart定制
 * Handle download requests
 */
public class DownloadHandler {

    private static final String LOGTAG = DownloadHandler.class.getName();
    /**
     * @param activity                  to start download
     * @param referer                   Refer URL
     * @param url                       URL to download
     * @param userAgent                 UserAgent
     * @param contentDisposition        Content-Disposition
     * @param mimetype                  Mime-type
     * @param privateBrowsing           private mode
     * @param contentLength             length of file
     */
    public static void onDownloadStart(Activity activity, String referer, String url,
                                       String userAgent, String contentDisposition, String mimetype,
                                       boolean privateBrowsing, long contentLength) {
        // Treats the request as non-POST; the overload below carries isPost on to the download
        // dialog.
        onDownloadStart(activity, referer, url, userAgent, contentDisposition, mimetype, privateBrowsing, contentLength, false);
    }
    public static void onDownloadStart(Activity activity, String referer, String url,
                                       String userAgent, String contentDisposition, String mimetype,
                                       boolean privateBrowsing, long contentLength, boolean isPost) {
        // Only content whose Content-Disposition does not start with "attachment" (compared
        // case-insensitively) is offered to a viewer app first; a null header counts as
        // not-attachment.
        if (contentDisposition == null
                || !contentDisposition.regionMatches(true, 0, "attachment", 0, "attachment".length())) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(url), mimetype);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ResolveInfo resolveInfo = null;
            // Any failure while resolving is swallowed; resolveInfo stays null, and the code falls
            // through to downloading.
            try {
                resolveInfo = activity.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // FLV content is never handed off, even when an app claims it.
            if (resolveInfo != null && !"video/x-flv".equals(mimetype)) {
                // Hands off only when the resolved activity is not this same activity and belongs
                // to one of the four listed packages; any other resolver leads to a download
                // instead.
                ComponentName comp = activity.getComponentName();
                //投屏和播放器的调到系统和第三播放器
                if (!(comp.getPackageName().equals(resolveInfo.activityInfo.packageName) && comp
                        .getClassName().equals(resolveInfo.activityInfo.name))
                && (("com.miui.player".equals(resolveInfo.activityInfo.packageName))
                || ("com.miui.video".equals(resolveInfo.activityInfo.packageName))
                || ("com.miui.videoplayer".equals(resolveInfo.activityInfo.packageName))
                || ("com.miui.gallery".equals(resolveInfo.activityInfo.packageName)))) {
                    try {
                        // The return skips the download entirely. If startActivity throws
                        // ActivityNotFoundException, control falls through to the download path
                        // below.
                        activity.startActivity(intent);
                        return;
                    } catch (ActivityNotFoundException ex) {
                        // No installed apk to view this mime type, need to download.
                    }
                }
            }
        }

        // Both branches reach here: attachments directly, and inline content when no hand-off
        // happened.
        String filename = guessFileName(url, contentDisposition, mimetype);
        // Check for a spoofed extension
        String newMimeType = DownloadUtils.correctMimeType(mimetype, filename);
        // A null target path means the user is later asked for a location through the download
        // dialog.
        onDownloadStartNoStreamWithPathAndName(activity, referer, url, filename, userAgent, contentDisposition,
                newMimeType, privateBrowsing, contentLength, null, isPost);

    }

    /**
     * Guess the file name based on the inputs provided.
     *
     * @param url                Url for the file.
     * @param contentDisposition Content-Disposition string.
     * @param mimeType           Mime-type of the file.
     * @return A file name.
     */
    public static String guessFileName(String url, String contentDisposition, String mimeType) {
        String filename = null;
        // A name taken from the header is cut to its last path segment, so "dir/a.pdf" becomes
        // "a.pdf".
        if (!TextUtils.isEmpty(contentDisposition)) {
            filename = parseContentDisposition(contentDisposition);
            if (filename != null) {
                int pos = filename.lastIndexOf('/') + 1;
                if (pos > 0) {
                    filename = filename.substring(pos);
                }
            }
        }

        if (!TextUtils.isEmpty(filename)) {
            // Only names containing a dot are used here. pos is the first dot, so for "a.tar.gz"
            // the base is "a" and the kept suffix is ".tar.gz", unless it is replaced below.
            int pos = filename.indexOf('.');
            if (pos >= 0) {
                String extension = null;
                if (mimeType != null) {
                    // Despite its name, extension first holds the MIME type that the map gives for
                    // the last suffix. If that lookup fails, matches mimeType, or is a type the
                    // map knows, the name's own suffix is kept.
                    int lastPos = filename.lastIndexOf('.');
                    extension = MimeTypeMap.getSingleton().
                            getMimeTypeFromExtension(filename.substring(lastPos + 1));
                    //文件已经有后缀名并且和mime-type一致
                    if (extension == null || extension.equalsIgnoreCase(mimeType)
                            || MimeTypeMap.getSingleton().hasMimeType(extension)) {
                        extension = null;
                    } else {
                        //文件已经有后缀名但是和mime-type不一致，且后缀名是系统不支持的类型
                        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                        // When mimeType has no known extension, extension stays null and the
                        // suffix from the first dot is used after all.
                        if (extension != null) {
                            extension = "." + extension;
                        }
                    }
                }
                if (extension == null) {
                    extension = filename.substring(pos);
                }
                // Joins the base before the first dot with the chosen suffix; a replaced suffix
                // drops every dot-part, so "a.tar.gz" with ".pdf" becomes "a.pdf".
                return filename.substring(0, pos) + extension;
            }
        }

        // Reached when the header gave no name, or a name without a dot; the platform guess then
        // works from the URL, the header and the MIME type.
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    /**
     * Group 1 captures an optional opening quote, and \1 requires the same closing quote, so group
     * 2 is the name without quotes. For example, attachment; filename="a b.pdf"; size=3 gives a
     * b.pdf. Matching ignores case, and find() lets the pattern start anywhere in the header.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN =
            Pattern.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1[\\s\\S]*$", Pattern.CASE_INSENSITIVE);

    /**
     * Extracts the file name from an "attachment; filename=..." Content-Disposition value.
     *
     * @param contentDisposition Content-Disposition HTTP header value, may be URL-encoded.
     * @return the file name, or null if the header can't be parsed.
     */
    static String parseContentDisposition(String contentDisposition) {
        try {
            // Percent-escapes are decoded first, so an encoded header still matches and the name
            // comes back decoded.
            String decode = Uri.decode(contentDisposition);
            if (decode == null) {
                decode = contentDisposition;
            }
            Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(decode);
            if (m.find()) {
                return m.group(2);
            }
        } catch (IllegalStateException ex) {
            // This function is defined as returning null when it can't parse
            // the header
        }
        return null;
    }

    static public String guessImageFileName(String url, String contentDisposition, String mimeType)
    {
        // The hour-minute-second prefix, such as "14-05-09-", gives repeated saves of the same
        // image different names unless they fall in the same second.
        Date now = new Date();
        String time = new SimpleDateFormat("HH-mm-ss-").format(now);

        String[] badSuffixs = {
                ".bin",
                ".php"};

        String remote_suffix = null;
        String filename = android.webkit.URLUtil.guessFileName(url, contentDisposition,
                mimeType);
        int i = 0;
        // i stops at the first bad suffix that the platform guess ends with, or equals
        // badSuffixs.length when none matches; in that case the guess is kept with the time
        // prefix, for example "14-05-09-cat.png".
        for (i = 0; i < badSuffixs.length; i++) {
            if (filename.endsWith(badSuffixs[i])) {
                break;
            }
        }
        if (i == badSuffixs.length) {
            return time + filename;
        }

        // For a bad suffix, the name is looked for in the decoded URL instead. The list order
        // decides which image suffix is tried first, and lastIndexOf finds its last occurrence.
        String realurl = Uri.decode(url);
        String[] suffixs = {
                ".jpg",
                ".jpeg",
                ".gif",
                ".png",
                ".bmp"
        };
        String suffix = null;
        int where = -1;
        for (String suffix_find : suffixs) {
            // suffix is assigned before the test, so when nothing is found it ends as ".bmp" with
            // where at -1; the where check below is what rejects that case.
            suffix = suffix_find;
            where = realurl.lastIndexOf(suffix);
            if (where != -1) {
                break;
            }
        }
        if (where != -1 && suffix != null) {
            String realsubstr = realurl.substring(0, where);
            int istart = realsubstr.lastIndexOf("/");
            if (istart != -1) {
                remote_suffix = realsubstr.substring(istart + 1, where);
            }
        }
        // Replace the bad suffix with .jpg.
        if (remote_suffix == null
                || remote_suffix.length() <= 0
                || suffix == null
                || suffix.length() <= 0) {
            filename = filename.substring(0, filename.lastIndexOf(badSuffixs[i])) + ".jpg";
            return time + filename;
        }
        // Here the time sits between the URL name and the suffix, for example "cat14-05-09-.jpg".
        return remote_suffix + time + suffix;
    }

    public static void onImageDownloadStartNoStream(Activity activity, String referer, String url,
                                                    String userAgent, String contentDisposition, String mimetype,
                                                    boolean privateBrowsing, String filename, String localPath) {

        // A non-empty name from the caller wins. Length -1 means no size hint, because
        // setRequestFileSize runs only for positive lengths.
        String name = TextUtils.isEmpty(filename) ? guessImageFileName(url, contentDisposition, mimetype) : filename;

        onDownloadStartNoStreamWithPathAndName(activity, referer, url, name, userAgent,
                contentDisposition, mimetype, privateBrowsing, -1, localPath);
    }

    

    /**
     * Percent-encodes only '[' and ']' using their lowercase hex code points, so "/a[1].jpg"
     * becomes "/a%5b1%5d.jpg"; every other character, including existing escapes, passes through
     * unchanged.
     */
    private static String encodePath(String path) {
        char[] chars = path.toCharArray();

        boolean needed = false;
        for (char c : chars) {
            if (c == '[' || c == ']') {
                needed = true;
                break;
            }
        }
        // Returns the input string itself when nothing needs encoding, skipping the builder.
        if (needed == false) {
            return path;
        }

        StringBuilder sb = new StringBuilder("");
        for (char c : chars) {
            if (c == '[' || c == ']') {
                sb.append('%');
                sb.append(Integer.toHexString(c));
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }

    static void onDownloadStartNoStreamWithPathAndName(Activity activity, String referer, String url,
                                                       String filename, String userAgent, String contentDisposition,
                                                       String mimetype, boolean privateBrowsing, long contentLength, String localPath) {
        // Non-POST overload used by the image download path.
        onDownloadStartNoStreamWithPathAndName(activity, referer, url, filename, userAgent, contentDisposition, mimetype, privateBrowsing, contentLength, localPath, false);
    }

    /**
     * Start a download, asking for the storage permission first when the activity can handle it.
     *
     * @param activity           Activity requesting the download.
     * @param url                The full url to the content that should be downloaded
     * @param mimetype           The mimetype of the content reported by the server
     * @param referer            Refer URL
     * @param contentLength      Original size of the file
     * @param filename           Filename (no Path)
     * @param targetPath         Save path (absolute: /sdcard/xxx)
     */
    public static void onDownloadStartNoStreamWithPathAndName(Activity activity,
                                                              String referer, String url, String filename, final String userAgent,
                                                              final String contentDisposition, final String mimetype, boolean privateBrowsing,
                                                              long contentLength, String targetPath, boolean isPost) {
        // Only activities that implement PermissionDelegate go through the WRITE_EXTERNAL_STORAGE
        // request flow. The arguments are copied into final locals so the Runnable can carry them
        // to PermissionHelper.
        if (activity instanceof PermissionDelegate) {
            final Activity finalActivity = activity;
            final String finalReferer = referer;
            final String finalUrl = url;
            final String finalFilename = filename;
            final String finalUserAgent = userAgent;
            final String finalContentDisposition = contentDisposition;
            final String finalMimetype = mimetype;
            final boolean finalPrivateBrowsing = privateBrowsing;
            final long finalContentLength = contentLength;
            final String finalTargetPath = targetPath;
            final boolean finalIsPost = isPost;
            PermissionHelper.handlePermissionAndRun(activity,
                    ((PermissionDelegate)activity).getPermissionDelegate(), new Runnable() {
                @Override
                public void run() {
                    onDownloadStartNoStreamWithPathAndNameInRunnable(finalActivity, finalReferer, finalUrl, finalFilename,
                            finalUserAgent, finalContentDisposition, finalMimetype, finalPrivateBrowsing, finalContentLength, finalTargetPath, finalIsPost);
                }
            }, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else {
            // Other activities go straight on; the next method still checks the permission itself.
            onDownloadStartNoStreamWithPathAndNameInRunnable(activity, referer, url, filename,
                    userAgent, contentDisposition, mimetype, privateBrowsing, contentLength, targetPath, isPost);
        }
    }


    public static void onDownloadStartNoStreamWithPathAndNameInRunnable(Activity activity,
                                                              String referer, String url, String filename, final String userAgent,
                                                              final String contentDisposition, final String mimetype, boolean privateBrowsing, long contentLength, String targetPath, boolean isPost) {
        // The check applies only above API 22, where runtime permissions exist. Without the
        // permission, the user gets a toast and nothing is downloaded.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if(!PermissionUtil.checkStoragePermission(activity)) {
                SafeToast.makeText(activity, R.string.storage_permission_request_toast, Toast.LENGTH_LONG).show();
                return;
            }
        }
        String state = Environment.getExternalStorageState();
        // Any storage state other than mounted stops here with a dialog: MEDIA_SHARED shows the
        // busy message, and every other state shows the no-card message naming the file.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            String title = "";
            String msg = "";

            // Check to see if the SDCard is busy, same as the music app
            if (state.equals(Environment.MEDIA_SHARED)) {
                msg = activity.getString(R.string.download_sdcard_busy_dlg_msg);
                title = activity.getString(R.string.download_sdcard_busy_dlg_title);
            } else {
                msg = activity.getString(R.string.download_no_sdcard_dlg_msg, filename);
                title = activity.getString(R.string.download_no_sdcard_dlg_title);
            }
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setMessage(msg)
                    .setPositiveButton(miui.support.R.string.common_ok, null)
                    .show();
            return;
        }

        // java.net.URI is a lot stricter than KURL so we have to encode some
        // extra characters.
        WebAddress w;
        // Parsing and bracket encoding share one try block, so any exception from either is logged
        // (when logging is enabled) and the request is dropped without user feedback.
        try {
            w = new WebAddress(url);
            w.setPath(encodePath(w.getPath()));
        } catch (Exception e) {

            if (LogUtil.enable())
                LogUtil.e(LOGTAG, "Exception trying to parse url:" + url);
            return;
        }

        Uri uri = Uri.parse(w.toString());
        DownloadManager.Request request = null;
        try {
            // DownloadManager.Request throws IllegalArgumentException for URIs it refuses, such as
            // non-HTTP(S) schemes; this branch shows the cannot-download toast instead.
            request = new DownloadManager.Request(uri);
        } catch (IllegalArgumentException e) {
            SafeToast.makeText(activity, R.string.cannot_download,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // A name ending in ".apk" forces the package-archive MIME type, whatever the server sent.
        if(filename.endsWith(".apk")) {
            request.setMimeType("application/vnd.android.package-archive");
        } else {
            request.setMimeType(mimetype);
        }
        boolean isApk = TextUtils.equals(mimetype, "application/vnd.android.package-archive");
        request.addRequestHeader("Referer", referer);
        request.addRequestHeader("User-Agent", userAgent);

        // The size hint is set only for positive lengths, so both -1 and 0 skip it.
        if (contentLength > 0) {
            setRequestFileSize(request, contentLength);
        }

        // With no target path, the user picks the folder and the name in DownloadDialogFragment,
        // seeded with the preferred download path. With a path, the download starts at once.
        if (TextUtils.isEmpty(targetPath)) {// 未定义下载路径
            final DownloadDialogFragment fragment = DownloadDialogFragment.newInstance(BrowserPreferences.getInstance()
                    .getDownloadPath(), filename, url, contentLength, mimetype);
            fragment.setIsPost(isPost);

            final WebAddress webAddress = w;
            fragment.setDownloadListener(new DownloadDialogFragment.DownloadConfirmListener() {
                @Override
                public void onConfirm(DownloadDialogFragment dialog, String path, String name, long length, boolean privateMode) {
                    // A POST download is never started from the dialog; confirming only shows the
                    // pending toast.
                    if (isPost) {
                        SafeToast.makeText(activity, R.string.download_pending, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String host = webAddress.getHost();
                    String cookies = CookieManager.getInstance().getCookie(url);
                    // The chosen folder and name are joined into the full target path handed to
                    // the download manager.
                    requestDownloadNoStream2(activity, url, userAgent, contentDisposition, mimetype, referer, contentLength, new File(path, name).getPath(), name);
                }
            });

            BrowserPreferences.getInstance().isUseDefaultDownloadPath();
            if (activity != null) {
                // The dialog is shown only while the activity is alive; otherwise the request is
                // dropped without a message.
                if (!activity.isDestroyed() && !activity.isFinishing())
                fragment.show(activity.getFragmentManager(), "dldialog");
            }
        } else { // 定义下载路径
            String host = w.getHost();
            String cookies = CookieManager.getInstance().getCookie(url);
            // A preset path starts the download immediately, with no dialog and no POST check.
            requestDownloadNoStream2(activity, url, userAgent, contentDisposition, mimetype, referer, contentLength, targetPath, filename);
        }
    }

    private static int mPendingIntentIndex = 0;
    /**
     * Looks up setFileSize(long) on DownloadManager.Request by reflection. If the method cannot be
     * found or called, the exception is printed and the request continues without a size.
     */
    private static void setRequestFileSize(DownloadManager.Request request, long fileSize) {
        try {
            Method setCmFileSize = ReflectUtil.getMethod(
                    ReflectUtil.forName("android.app.DownloadManager$Request"),
                    "setFileSize",
                    long.class);
            ReflectUtil.invokeMethod(setCmFileSize, request, fileSize);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void requestDownloadNoStream2(final Activity activity,
                                                 String url,
                                                 String userAgent,
                                                 String contentDisposition,
                                                 String mimetype,
                                                 String referer,
                                                 long contentLength,
                                                 String targetPath,
                                                 String fileName
                                                 ) {
        // Both the dialog branch and the preset-path branch end in this single call to
        // BrowserDownloadManager.
        BrowserDownloadManager.getInstance().startDownload(activity, url, userAgent, contentDisposition,
                mimetype, referer, contentLength, targetPath, fileName);
    }

    /**
     * Saves a data: URL.
     * No verification is performed on the mimetype so it must be trusted.
     * @param context An android context for helper functions.
     * @param url The data: url.
     * @param referer The description given to the completed download.
     * @return the target File, or null if it could not be created.
     */
    public static File syncSaveDataUri(Context context, String url, String referer) {
        // A dataURI contains a single resource which may be the target of a download.
        // It is formated like so:
        // data:[mimetype][;charset=][;base64],<base64 encoded data>
        FileOutputStream fos = null;
        // A non-null result only means getTarget created the file. An IOException from writing is
        // logged, and the same file is still returned, so the result does not prove the data was
        // saved.
        File targetFile = null;
        try {
            DataUri uri = new DataUri(url);
            targetFile = getTarget(uri);
            fos = new FileOutputStream(targetFile);
            fos.write(uri.getData());

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Registers the written file with the system DownloadManager, using referer as its
            // description, marking it not scannable by the media scanner and showing a
            // notification.
            dm.addCompletedDownload(targetFile.getName(), referer, false, uri.getMimeType(), targetFile.getAbsolutePath(), uri.getData().length, true);
        } catch (IOException e) {
            LogUtil.e(LOGTAG, "Could not save data URL");
        } finally {
            try {
                // Closing in finally releases the stream on both success and failure; errors on
                // close are ignored.
                if (fos != null) fos.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return targetFile;
    }

    private static File getTarget(DataUri uri) throws IOException {
        // The new file goes into the preferred download folder. Its name is a
        // "yyyy-MM-dd-HH-mm-ss-" prefix plus the random part added by createTempFile, and its
        // suffix comes from the MIME type, for example ".png" for image/png.
        File file = new File(BrowserPreferences.getInstance().getDownloadPath());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-");

        String mimeType = uri.getMimeType();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension == null) {
            LogUtil.w(LOGTAG, "Unknown mime type in data URI" + mimeType);
            // An unknown MIME type falls back to the ".dat" suffix instead of failing.
            extension = "dat";
        }
        // createTempFile throws IOException if the folder is missing or not writable; the caller
        // logs this and returns null.
        return File.createTempFile(format.format(new Date()), "." + extension, file);
    }
}
