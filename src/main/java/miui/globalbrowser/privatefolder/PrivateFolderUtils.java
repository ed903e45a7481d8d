/*
 * Works out a hidden .pfn folder under the app's external files directory and decides from a path
 * whether a file belongs to it. Files kept there get the prefix of their name Base64-encoded, and
 * decoding reverses it with the same flags so names round-trip. The screens for the folder and for
 * its lock pattern are also opened from here.
 */
package miui.globalbrowser.privatefolder;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.nio.charset.Charset;

import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.FileNameUtils;
import miui.globalbrowser.download.R;
import miui.globalbrowser.common_business.ui.lockpattern.LockPatternUtils;

public class PrivateFolderUtils {

    /**
     * Set once in the static block below and never reassigned, so every method works against the
     * same path.
     */
    private static String sPrivateFolderPath;

    static {
        //  /storage/emulated/0/Android/data/com.mi.globalbrowser.mini/files/.pfn
        try {
            sPrivateFolderPath = GlobalContext.getContext().getExternalFilesDir(null) + File.separator + ".pfn";
        } catch (Exception e) {
            // Used when looking up the external files directory throws.
            sPrivateFolderPath = "/storage/emulated/0/Android/data/com.mi.globalbrowser.mini/files/.pfn";
        }
    }

    /**
     * This is a substring match, so any path containing the folder path counts as private,
     * including files in its subfolders; an empty path gives false.
     */
    public static boolean isPrivateFile(String path) {
        return !TextUtils.isEmpty(sPrivateFolderPath) && !TextUtils.isEmpty(path) && path.contains(sPrivateFolderPath);
    }

    public static boolean canCreatePrivateFile() {
        // Without mounted external storage nothing is created and false is returned.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            return false;
        } else if (TextUtils.isEmpty(sPrivateFolderPath)) {
            return false;
        } else {
            File folder = new File(sPrivateFolderPath);
            if (folder.exists()) {
                return true;
            } else {
                // The mkdirs result is ignored; existence is checked again, so the answer reflects
                // the folder actually on disk.
                folder.mkdirs();
                return folder.exists();
            }
        }
    }

    public static String getPrivateFolderPath() {
        return sPrivateFolderPath;
    }

    public static String encodePrivateFileName(String fileName) {
        try {
            // Only the prefix is encoded and the suffix is appended unchanged, so the file type
            // stays readable; if anything throws, the name is returned as given.
            fileName = new String(Base64.encode(FileNameUtils.getFilePrefix(fileName).getBytes(), 11), Charset.forName("UTF-8")) + FileNameUtils.getFileSuffix(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileName;
    }

    public static String decodePrivateFileName(String fileName) {
        try {
            // Mirror of encodePrivateFileName with the same flags; a prefix that is not valid
            // Base64 makes decode throw, and then the name comes back unchanged.
            fileName = new String(Base64.decode(FileNameUtils.getFilePrefix(fileName), 11), Charset.forName("UTF-8")) + FileNameUtils.getFileSuffix(fileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileName;
    }

    public static void startPrivateFolderActivity(Activity activity) {
        Intent intent = new Intent(activity, PrivateFolderActivity.class);
        activity.startActivity(intent);
    }

    public static void startLockActivity(Activity activity, int requestCode) {
        LockPatternUtils.launchPatternScreen(activity, requestCode, R.string.private_title);
    }
}
