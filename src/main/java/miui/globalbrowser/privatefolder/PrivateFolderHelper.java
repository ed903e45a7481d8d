/*
 * Locates the private folder, a hidden .pfn directory in the app's external files directory,
 * creates it when needed and tells whether a path lies inside it. File names are encoded with
 * URL-safe Base64 without padding or line breaks, keeping the extension as written, and they are
 * decoded the same way. The class also opens the lock pattern screen and the folder activity.
 */
package miui.globalbrowser.privatefolder;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.nio.charset.Charset;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.FileNameUtils;
import miui.globalbrowser.common_business.ui.lockpattern.LockPatternUtils;
import miui.globalbrowser.download.R;

public class PrivateFolderHelper {
    private static String folderPath;

    static {
        // Computed once when the class loads; if reading the app context throws, a fixed path is
        // used instead.
        try {
            folderPath = AppInfo.getAppContext().getExternalFilesDir(null) + File.separator + ".pfn";
        } catch (Exception e) {
            folderPath = "/storage/emulated/0/Android/data/com.mi.globalbrowser.mini/files/.pfn";
        }
    }

    public static boolean isStorageAvailable() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. The folder is created when missing,
        // and the result is true only if it exists afterwards.
        if ("mounted".equals(Environment.getExternalStorageState()) && !TextUtils.isEmpty(folderPath)) {
            File folder = new File(folderPath);
            if (folder.exists()) {
                return true;
            }
            folder.mkdirs();
            return folder.exists();
        }
        return false;
    }

    public static String decodeFileName(String fileName) {
        try {
            // Any failure, such as a name that is not valid Base64, is logged and the name is
            // returned unchanged.
            fileName = new String(Base64.decode(FileNameUtils.getNameWithoutExtension(fileName), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), Charset.forName("UTF-8")) + FileNameUtils.getExtension(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    public static String encodeFileName(String fileName) {
        try {
            // Example: a name part "ab" encodes to "YWI" because the padding "=" is dropped.
            // getBytes uses the default charset, which is UTF-8 on Android.
            fileName = new String(Base64.encode(FileNameUtils.getNameWithoutExtension(fileName).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), Charset.forName("UTF-8")) + FileNameUtils.getExtension(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    public static String getFolderPath() {
        return folderPath;
    }

    public static boolean isInFolder(String filePath) {
        // This is a substring test, so any path that contains the folder path counts, not only
        // paths that start with it.
        return !TextUtils.isEmpty(folderPath) && !TextUtils.isEmpty(filePath) && filePath.contains(folderPath);
    }

    public static void requestUnlock(Activity activity, int requestCode) {
        // The result comes back to the activity's onActivityResult with this requestCode.
        LockPatternUtils.launchPatternScreen(activity, requestCode, R.string.private_title);
    }

    public static void openPrivateFolder(Activity activity) {
        activity.startActivity(new Intent(activity, PrivateFolderActivity.class));
    }

}
