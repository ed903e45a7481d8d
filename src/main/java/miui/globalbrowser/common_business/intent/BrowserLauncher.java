package miui.globalbrowser.common_business.intent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens things outside the browser on the user's behalf.
 */
public class BrowserLauncher {

    private BrowserLauncher() {
    }

    /**
     * Opens the app store's page of the given package, where the user can install or update it.
     * Returns false when nothing on the device handles the store link.
     */
    public static boolean launch(Activity activity, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Only ActivityNotFoundException becomes false; any other exception from startActivity
            // reaches the caller.
            return false;
        }
    }

    /**
     * Hands a link to whatever on the device handles it (an app's own scheme, a store page, or
     * another browser). Returns false when nothing does.
     */
    public static boolean openLink(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed when context is not an Activity, such as the application context, where
        // startActivity without a new task throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean open(String url, Context context) {
        return openLink(url, context);
    }

    public static boolean launch(String url, Context context) {
        return openLink(url, context);
    }
}
