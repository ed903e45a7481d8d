/*
 * Opens media in the app's own SHOW_DETAIL activity once the storage read permission is granted.
 * Each method requires the activity to implement PermissionHandlerProvider. It hands
 * PermissionUtils.requestPermissionsWithToast a Runnable that builds and starts the intent. The
 * methods differ only in how the data is given: a parsed path, a FileProvider content URI with a
 * file name, or a list of image paths with a start position.
 */
package miui.globalbrowser.common_business.intent;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import miui.browser.permission.PermissionHandlerProvider;
import miui.browser.permission.PermissionUtils;

public class FileIntentLauncher {
    /**
     * Does nothing when the activity has no permission handler or the path is empty. The path is
     * parsed as a URI string exactly as given.
     */
    public static void openMediaFile(final Activity activity, final String path, final String type) {
        if (!(activity instanceof PermissionHandlerProvider) || TextUtils.isEmpty(path)) {
            return;
        }

        PermissionHandlerProvider provider = (PermissionHandlerProvider) activity;
        PermissionUtils.requestPermissionsWithToast(activity, provider.getPermissionHandler(), new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(path);
                Intent intent = new Intent("miui.globalbrowser.SHOW_DETAIL");
                // Setting the package keeps the intent inside this app, so only its own activity
                // for this action can receive it.
                intent.setPackage(activity.getPackageName());
                intent.setDataAndType(uri, type);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                activity.startActivity(intent);
            }
        }, "android.permission.READ_EXTERNAL_STORAGE");
    }

    public static void openFileWithProvider(final Activity activity, final String path, final String name, final String type) {
        if (!(activity instanceof PermissionHandlerProvider)
                || TextUtils.isEmpty(path)) {
            return;
        }

        PermissionHandlerProvider provider = (PermissionHandlerProvider) activity;
        PermissionUtils.requestPermissionsWithToast(activity, provider.getPermissionHandler(), new Runnable() {
            @Override
            public void run() {
                // The authority must match a provider declared by the app, and the file must lie
                // under a path that provider exposes. Otherwise getUriForFile throws
                // IllegalArgumentException inside the Runnable.
                Uri uri = FileProvider.getUriForFile(activity, "com.miui.browser.mini.fileprovider", new File(path));
                Intent intent = new Intent("miui.globalbrowser.SHOW_DETAIL");
                intent.setPackage(activity.getPackageName());
                intent.setDataAndType(uri, type);
                intent.putExtra("media_file_name", name);
                activity.startActivity(intent);
            }
        }, "android.permission.READ_EXTERNAL_STORAGE");
    }

    /**
     * No null or empty check is made on imageList. position is sent as the index of the image to
     * show first.
     */
    public static void openImageList(final Activity activity, final ArrayList<String> imageList, final int position) {
        if (!(activity instanceof PermissionHandlerProvider)) {
            return;
        }

        PermissionHandlerProvider provider = (PermissionHandlerProvider) activity;
        PermissionUtils.requestPermissionsWithToast(activity, provider.getPermissionHandler(), new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("miui.globalbrowser.SHOW_DETAIL");
                intent.setPackage(activity.getPackageName());
                intent.setType("image/*");
                intent.putStringArrayListExtra("media_file_list", imageList);
                intent.putExtra("media_file_index", position);
                activity.startActivity(intent);
            }
        }, "android.permission.READ_EXTERNAL_STORAGE");
    }
}
