/*
 * Opens this app's own detail screen for a local file after read-storage permission is handled.
 * The call does nothing unless the activity implements PermissionDelegate and the path is
 * non-empty.
 */
package miui.globalbrowser.common_business.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import androidx.core.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

import com.miui.org.chromium.ui.base.PermissionDelegate;
import miui.browser.permission.PermissionHelper;

public class DetailUtils {
    public static void showDetailActivity(Activity activity, String filePath, String fileName, String mimeType) {
        if(!(activity instanceof PermissionDelegate) || TextUtils.isEmpty(filePath)) {
            return;
        }

        PermissionHelper.handlePermissionAndRun(activity, ((PermissionDelegate)activity).getPermissionDelegate(),new Runnable() {
            @Override
            public void run() {
                // The file is exposed as a content URI through the app's FileProvider authority
                // instead of a file path; FileProvider throws IllegalArgumentException if the file
                // lies outside the provider's configured paths.
                Uri fileUri = FileProvider.getUriForFile(activity, "com.miui.browser.mini.fileprovider",new File(filePath));
                Intent detailIntent = new Intent("miui.globalbrowser.SHOW_DETAIL");
                // Setting the package keeps the action from resolving to another app's activity.
                detailIntent.setPackage(activity.getPackageName());
                detailIntent.setDataAndType(fileUri,mimeType);
                detailIntent.putExtra("media_file_name",fileName);
                activity.startActivity(detailIntent);
            }
        },new String[]{"android.permission.READ_EXTERNAL_STORAGE"});
    }
}
