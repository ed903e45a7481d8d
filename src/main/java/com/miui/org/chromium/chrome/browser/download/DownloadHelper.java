/*
 * Static helpers that turn a web download request into one of two outcomes: a hand-off to a viewer
 * app, or a stored download. startDownloadOrView and startDownloadWithOptionalName first pick a
 * file name from Content-Disposition, the URL or a time stamp. requestStoragePermissionAndDownload
 * then gates on the storage permission before performDownload runs. performDownload checks
 * external storage and validates the URL, then either shows a DownloadDialogFragment to confirm
 * directory and name or, when a target path is given, starts DownloadManager2 directly.
 * saveDataUrl is a separate path that writes a data: URI's bytes to a temp file in the download
 * directory and registers it with the system DownloadManager.
 */
package com.miui.org.chromium.chrome.browser.download;

import com.miui.org.chromium.chrome.R;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miui.browser.permission.PermissionHandlerProvider;
import miui.browser.permission.PermissionUtils;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import miui.globalbrowser.common.reflect.ReflectUtil;
import miui.globalbrowser.common.util.DataUri;
import miui.globalbrowser.common.util.PermissionUtil;
import miui.globalbrowser.common.util.SafeToast;
import android.net.WebAddress;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.download.FileTypeUtils;
import miui.globalbrowser.download2.manager.DownloadManager2;
import miui.support.app.AlertDialog;

public class DownloadHelper {
    private static final String LOG_TAG = "com.miui.org.chromium.chrome.browser.download.DownloadHelper";
    /**
     * Matches 'attachment;' then filename= with an optional quote. Group 1 holds that quote or
     * nothing, and the backreference \1 demands the same closing quote, so group 2 is the bare
     * name. It is case-insensitive and, used with find(), may start mid-header. Unquoted names are
     * greedy: 'attachment; filename=a.pdf; size=3' gives 'a.pdf; size=3'.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile("attachment;\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1[\\s\\S]*$", Pattern.CASE_INSENSITIVE);

    // Percent-encodes '[' and ']' so the path is accepted by the download request.
    private static String encodeBrackets(String source) {
        // Scans first so that a string without brackets is returned as the same instance,
        // untouched.
        boolean hasBracket = false;
        for (char c : source.toCharArray()) {
            if (c == '[' || c == ']') {
                hasBracket = true;
                break;
            }
        }
        String encoded;
        if (hasBracket) {
            StringBuilder sb = new StringBuilder("");
            char[] charArr = source.toCharArray();
            int length = charArr.length;
            for (int index = 0; index < length; index++) {
                char c2 = charArr[index];
                if (c2 == '[' || c2 == ']') {
                    sb.append('%');
                    // Integer.toHexString gives the char code in lowercase hex, so '[' becomes %5b
                    // and ']' becomes %5d; for example /a[1].png turns into /a%5b1%5d.png.
                    sb.append(Integer.toHexString(c2));
                } else {
                    sb.append(c2);
                }
            }
            encoded = sb.toString();
        } else {
            encoded = source;
        }
        return encoded;
    }

    /**
     * Creates an empty file in the configured download directory. Its name is a
     * yyyy-MM-dd-HH-mm-ss- prefix, then the random digits File.createTempFile inserts, then an
     * extension from the data URI's MIME type. The random part keeps two saves in the same second
     * apart, and createTempFile throws IOException if the file can't be created there.
     */
    private static File createDataUrlTempFile(DataUri urlInfo) throws IOException {
        String tempfileExtension;
        File dir = new File(BrowserPreferences.getInstance().getDownloadPath());
        String tmpFileName = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-").format(new Date());
        String contentType = urlInfo.getMimeType();
        tempfileExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        if (tempfileExtension == null) {
            LogUtil.w(LOG_TAG, "Unknown mime type in data URI" + contentType);
            // An unrecognised MIME type gets the .dat suffix instead of ending the save.
            tempfileExtension = "dat";
        }
        return File.createTempFile(tmpFileName, "." + tempfileExtension, dir);
    }

    /**
     * Prefers the Content-Disposition file name with any directory part stripped. For example
     * 'attachment; filename="docs/report.pdf"' yields 'report.pdf'. An empty or unparsable header,
     * an empty name, or a name with no '.' at all defers to DownloadHandler.guessFileName with the
     * same arguments.
     */
    public static String generateFileName(String url, String contentDisposition, String mimeType) {
        CharSequence newExtension = null;
        String name;
        if (!TextUtils.isEmpty(contentDisposition)) {
            name = parseContentDispositionFileName(contentDisposition);
            if (name != null) {
                int cut = name.lastIndexOf('/') + 1;
                if (cut > 0) {
                    name = name.substring(cut);
                }
            }
        } else {
            name = null;
        }
        if (!TextUtils.isEmpty(name)) {
            // i is the first dot, so everything after it counts as the suffix: 'a.tar.gz' keeps
            // '.tar.gz' unless it is replaced below.
            int i = name.indexOf('.');
            if (i >= 0) {
                if (mimeType != null) {
                    // The MIME lookup uses only the text after the last dot, while a replacement
                    // cuts at the first dot, so 'a.b.xyz' given the suffix '.pdf' becomes 'a.pdf'.
                    int index = name.lastIndexOf('.');
                    String oldMimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(index + 1));
                    if (oldMimeType != null && !oldMimeType.equalsIgnoreCase(mimeType) && !MimeTypeMap.getSingleton().hasMimeType(oldMimeType)) {
                        newExtension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                        // When the passed MIME type has no known extension, the original suffix
                        // stays.
                        if (newExtension != null) {
                            newExtension = "." + newExtension;
                        }
                    }
                }
                return name.substring(0, i) + (newExtension == null ? name.substring(i) : newExtension);
            }
        }
        return DownloadHandler.guessFileName(url, contentDisposition, mimeType);
    }

    /**
     * Names a saved image with an HH-mm-ss- time stamp. If URLUtil's guess doesn't end in .bin or
     * .php, it is used as is with the stamp in front, for example '12-30-05-cat.png'. Otherwise
     * the decoded URL is searched for an image extension, and the text between the preceding '/'
     * and that extension becomes the base name.
     */
    public static String generateImageFileName(String url, String contentDisposition, String mimeType) {
        Date date = new Date();
        String time = new SimpleDateFormat("HH-mm-ss-").format(date);
        String guessFileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        int i = 0;
        // Leaves i at the index of the matching suffix, or at 2 when neither .bin nor .php
        // matches.
        while (i < 2 && !guessFileName.endsWith(new String[]{".bin", ".php"}[i])) {
            i++;
        }
        if (i == 2) {
            return time + guessFileName;
        }
        String decodedUrl = Uri.decode(url);
        String extension = null;
        String fileName = null;
        int lastIndexOf = -1;
        String[] imageExtensions = new String[]{".jpg", ".jpeg", ".gif", ".png", ".bmp"};
        int length = imageExtensions.length;
        int index = 0;
        // Extensions are tried in array order, and the first one found anywhere in the URL wins,
        // at its last occurrence. Query strings and later path segments are part of the search.
        while (index < length) {
            extension = imageExtensions[index];
            lastIndexOf = decodedUrl.lastIndexOf(extension);
            if (lastIndexOf != -1) {
                break;
            }
            index++;
            extension = null;
        }
        if (!(lastIndexOf == -1 || extension == null)) {
            String preFileName = decodedUrl.substring(0, lastIndexOf);
            int firstLastIndexOf = preFileName.lastIndexOf("/");
            if (firstLastIndexOf != -1) {
                // Example: a URL ending in /p/cat.png/get.php gives base 'cat' and extension
                // '.png', so the result is 'cat12-30-05-.png'. An extension right after '/' leaves
                // the base empty, and so does one with no '/' before it; both go to the last line.
                fileName = decodedUrl.substring(firstLastIndexOf + 1, lastIndexOf);
            }
        }
        if (fileName != null && fileName.length() > 0 && extension != null && extension.length() > 0) {
            return fileName + time + extension;
        }
        // The fallback swaps the .bin or .php suffix for .jpg, so a guess of 'get.php' yields
        // '12-30-05-get.jpg'.
        return time + guessFileName.substring(0, guessFileName.lastIndexOf(new String[]{".bin", ".php"}[i])) + ".jpg";
    }

    /**
     * For callers that already chose a file name and possibly a target path; the confirm dialog is
     * never put in private mode on this path.
     */
    static void startDownloadFlow(Activity activity, String uri, String url, String fileName, String userAgent, String contentDisposition, String mimeType, boolean privateBrowsing, long contentLength, String targetPath) {
        requestStoragePermissionAndDownload(activity, uri, url, fileName, userAgent, contentDisposition, mimeType, privateBrowsing, contentLength, targetPath, false);
    }

    public static void startDownload(Activity activity, String uri, String url, String userAgent, String contentDisposition, String mimeType, boolean privateBrowsing, long contentLength) {
        startDownloadOrView(activity, uri, url, userAgent, contentDisposition, mimeType, privateBrowsing, contentLength, false);
    }

    /**
     * Content not sent as an attachment is first offered to a viewer app. Only when no suitable
     * app takes it is a file name derived and the permission path started. privateBrowsing is
     * passed through unchanged, while isPrivate decides whether the confirm dialog refuses to
     * download.
     */
    public static void startDownloadOrView(Activity activity, String uri, String url, String userAgent, String contentDisposition, String mimeType, boolean privateBrowsing, long contentLength, boolean isPrivate) {
        // regionMatches ignores case and fails for strings shorter than ten characters. So
        // 'inline' or an empty header goes to the viewer check, while 'Attachment; ...' skips it.
        if (contentDisposition == null || !contentDisposition.regionMatches(true, 0, "attachment", 0, 10)) {
            ResolveInfo resolveInfo;
            Intent viewIntent = new Intent("android.intent.action.VIEW");
            viewIntent.setDataAndType(Uri.parse(url), mimeType);
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // A failing lookup is treated like having no handler, so the flow falls through to
                // downloading.
                resolveInfo = activity.getPackageManager().resolveActivity(viewIntent, PackageManager.MATCH_DEFAULT_ONLY);
            } catch (Exception e) {
                e.printStackTrace();
                resolveInfo = null;
            }
            // FLV video is never handed off, even when an app resolves for it.
            if (!(resolveInfo == null || "video/x-flv".equals(mimeType))) {
                ComponentName componentName = activity.getComponentName();
                // Hand the content to the system player, video or gallery app when one of them can view it.
                if ((!componentName.getPackageName().equals(resolveInfo.activityInfo.packageName) || !componentName.getClassName().equals(resolveInfo.activityInfo.name))
                        && ("com.miui.player".equals(resolveInfo.activityInfo.packageName)
                        || "com.miui.video".equals(resolveInfo.activityInfo.packageName)
                        || "com.miui.videoplayer".equals(resolveInfo.activityInfo.packageName)
                        || "com.miui.gallery".equals(resolveInfo.activityInfo.packageName))) {
                    try {
                        // If the launch throws ActivityNotFoundException, it is swallowed and the
                        // download path below runs instead.
                        activity.startActivity(viewIntent);
                        return;
                    } catch (ActivityNotFoundException e2) {
                    }
                }
            }
        }
        // The name is computed from the header's MIME type. FileTypeUtils.getMimeType then
        // receives both that type and the name, and its result is passed on.
        String fileName = generateFileName(url, contentDisposition, mimeType);
        String mime = FileTypeUtils.getMimeType(mimeType, fileName);
        requestStoragePermissionAndDownload(activity, uri, url, fileName, userAgent, contentDisposition, mime, privateBrowsing, contentLength, null, isPrivate);
    }

    /**
     * When the activity supplies a permission handler, the download runs from the callback given
     * to the WRITE_EXTERNAL_STORAGE request. Otherwise it runs at once, and performDownload's own
     * permission check decides.
     */
    public static void requestStoragePermissionAndDownload(final Activity activity, final String uri, final String url, final String fileName, final String userAgent, final String contentDisposition, final String mimeType, final boolean privateBrowsing, final long contentLength, final String targetPath, final boolean isPrivate) {
        if (activity instanceof PermissionHandlerProvider) {
            PermissionUtils.requestPermissionsWithToast(activity, ((PermissionHandlerProvider) activity).getPermissionHandler(), new Runnable() {
                @Override
                public void run() {
                    performDownload(activity, uri, url, fileName, userAgent, contentDisposition, mimeType, privateBrowsing, contentLength, targetPath, isPrivate);
                }
            }, "android.permission.WRITE_EXTERNAL_STORAGE");
        } else {
            performDownload(activity, uri, url, fileName, userAgent, contentDisposition, mimeType, privateBrowsing, contentLength, targetPath, isPrivate);
        }
    }

    public static void performDownload(final Activity activity, final String uri, final String url, final String fileName, final String userAgent, final String contentDisposition, final String mimeType, boolean privateBrowsing, final long contentLength, final String targetPath, final boolean isPrivate) {
        // On API 23 and later, which is above LOLLIPOP_MR1, a missing write permission ends the
        // flow with a toast.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !PermissionUtil.hasWriteStoragePermission(activity)) {
            SafeToast.makeText(activity, R.string.storage_permission_request_toast, Toast.LENGTH_LONG).show();
            return;
        }
        String state = Environment.getExternalStorageState();
        // 'shared' storage, exported over USB, gets a busy message. Any other state that isn't
        // 'mounted' is reported as no card, with the file name in the message.
        if (!state.equals("mounted")) {
            String message;
            int titleId;
            if (state.equals("shared")) {
                message = activity.getString(R.string.download_sdcard_busy_dlg_msg);
                titleId = R.string.download_sdcard_busy_dlg_title;
            } else {
                message = activity.getString(R.string.download_no_sdcard_dlg_msg, fileName);
                titleId = R.string.download_no_sdcard_dlg_title;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(titleId);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.common_ok, null);
            builder.show();
            return;
        }
        final WebAddress origUrl;
        try {
            origUrl = new WebAddress(url);
            // Brackets in the path are percent-encoded before the URL is rebuilt. A URL that
            // WebAddress can't parse ends the flow with only a log line.
            origUrl.setPath(encodeBrackets(origUrl.getPath()));
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.e(LOG_TAG, "Exception trying to parse url:" + url);
            }
            return;
        }
        Uri downloadUri = Uri.parse(origUrl.toString());
        DownloadManager.Request r;
        try {
            // DownloadManager.Request throws IllegalArgumentException for a URI whose scheme isn't
            // http or https, and that becomes a cannot-download toast.
            r = new DownloadManager.Request(downloadUri);
        } catch (IllegalArgumentException e2) {
            SafeToast.makeText(activity, R.string.cannot_download, Toast.LENGTH_SHORT).show();
            return;
        }
        // A .apk file name forces the package-archive MIME type, whatever type was passed in.
        if (fileName.endsWith(".apk")) {
            r.setMimeType("application/vnd.android.package-archive");
        } else {
            r.setMimeType(mimeType);
        }
        TextUtils.equals(mimeType, "application/vnd.android.package-archive");
        r.addRequestHeader("Referer", uri);
        r.addRequestHeader("User-Agent", userAgent);
        // Only a known, positive length is recorded; the -1 from startDownloadWithOptionalName
        // skips this.
        if (contentLength > 0) {
            setRequestFileSize(r, contentLength);
        }
        // Without a preset path, the user confirms the directory and name in a dialog. With one,
        // the download starts at once and targetPath is used as the full target path.
        if (TextUtils.isEmpty(targetPath)) {
            final DownloadDialogFragment newInstance = DownloadDialogFragment.newInstance(BrowserPreferences.getInstance().getDownloadPath(), fileName, url, contentLength, mimeType);
            newInstance.setPrivateMode(isPrivate);
            newInstance.setDownloadListener(new DownloadDialogFragment.DownloadConfirmListener() {
                @Override
                public void onConfirm(DownloadDialogFragment dialog, String downloadDir, String fileName, long totalBytes, boolean privateMode) {
                    // downloadDir and fileName here are the user's choices from the dialog and
                    // shadow the method's fileName, so the edited name is the one stored. The
                    // check reads the captured isPrivate flag: in private mode, confirming only
                    // shows a toast and nothing is downloaded.
                    if (isPrivate) {
                        SafeToast.makeText(activity, R.string.download_private_mode_toast, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    origUrl.getHost();
                    CookieManager.getInstance().getCookie(url);
                    startDownloadService(activity, url, userAgent, contentDisposition, mimeType, uri, contentLength, new File(downloadDir, fileName).getPath(), fileName);
                }
            });
            BrowserPreferences.getInstance().isUseDefaultDownloadPath();
            // If the activity is gone, finishing or destroyed, the dialog isn't shown and no
            // download starts.
            if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
                newInstance.show(activity.getFragmentManager(), "dldialog");
            }
        } else {
            origUrl.getHost();
            CookieManager.getInstance().getCookie(url);
            startDownloadService(activity, url, userAgent, contentDisposition, mimeType, uri, contentLength, targetPath, fileName);
        }
    }

    /**
     * setFileSize is looked up by reflection on DownloadManager.Request. If it can't be found or
     * the call throws, the stack trace is printed and the request goes on without a size.
     */
    private static void setRequestFileSize(DownloadManager.Request r, long length) {
        try {
            ReflectUtil.invoke(ReflectUtil.getMethod(ReflectUtil.forName("android.app.DownloadManager$Request"), "setFileSize", Long.TYPE), r, length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing name comes from generateImageFileName, so it follows the image naming rules. The
     * length is passed as -1 because none is known here.
     */
    public static void startDownloadWithOptionalName(Activity activity, String uri, String url, String userAgent, String contentDisposition, String mimeType, boolean privateBrowsing, String fileName, String targetPath) {
        String filename = fileName;
        if (TextUtils.isEmpty(filename)) {
            filename = generateImageFileName(url, contentDisposition, mimeType);
        }
        startDownloadFlow(activity, uri, url, filename, userAgent, contentDisposition, mimeType, privateBrowsing, -1, targetPath);
    }

    /**
     * Returns group 2 of CONTENT_DISPOSITION_PATTERN, or null when the header doesn't match. The
     * header is percent-decoded first, so 'attachment; filename=%22a%20b.pdf%22' reads as 'a
     * b.pdf'.
     */
    static String parseContentDispositionFileName(String contentDisposition) {
        try {
            // Text containing an encoded right-to-left override is matched without decoding.
            if (!contentDisposition.contains("%E2%80%AE")) {
                String decodedUrl = Uri.decode(contentDisposition);
                if (decodedUrl != null) {
                    contentDisposition = decodedUrl;
                }
            }
            Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
            if (m.find()) {
                return m.group(2);
            }
        } catch (IllegalStateException e) {
        }
        return null;
    }

    private static void startDownloadService(Activity currentActivity, String url, String userAgent, String contentDisposition, String mimeType, String uri, long contentLength, String targetPath, String fileName) {
        // Both branches of performDownload end here, handing the URL, headers, size, full target
        // path and name to DownloadManager2.
        DownloadManager2.getInstance().startDownload(currentActivity, url, userAgent, contentDisposition, mimeType, uri, contentLength, targetPath, fileName);
    }

    /**
     * Decodes a data: URI and writes its bytes to a new temp file in the download directory. It
     * then registers that file with the system DownloadManager as a completed download, titled
     * with the file name and described by sourceUrl. The entry is not media-scannable and shows a
     * notification. Returns null if the temp file couldn't be created; if a later step throws
     * IOException, the created file is still returned.
     */
    public static File saveDataUrl(Context context, String dataUrl, String sourceUrl) {
        File dataTempFile = null;
        FileOutputStream fos = null;
        try {
            DataUri dataUrlInfo = new DataUri(dataUrl);
            dataTempFile = createDataUrlTempFile(dataUrlInfo);
            fos = new FileOutputStream(dataTempFile);
            fos.write(dataUrlInfo.getData());
            ((DownloadManager) context.getSystemService("download")).addCompletedDownload(dataTempFile.getName(), sourceUrl, false, dataUrlInfo.getMimeType(), dataTempFile.getAbsolutePath(), dataUrlInfo.getData().length, true);
        } catch (IOException e) {
            LogUtil.e(LOG_TAG, "Could not save data URL");
        } finally {
            // The stream is closed even after a failed write, and a failing close is ignored.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e2) {
                }
            }
        }
        return dataTempFile;
    }
}
