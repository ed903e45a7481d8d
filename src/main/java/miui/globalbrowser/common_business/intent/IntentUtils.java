/*
 * Static helpers that launch activities and read intent extras without letting common failures
 * reach the caller. Launch helpers return a boolean or swallow errors. Extra getters catch any
 * Throwable, log it, and return the default or null. Three helpers build an explicit intent to
 * this app's own "com.miui.android.apps.chrome.Main" class, adding FLAG_ACTIVITY_NEW_TASK when the
 * context is not an Activity, because a non-Activity context cannot start an activity without it.
 */
package miui.globalbrowser.common_business.intent;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IntentUtils {
    public static boolean canResolveIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // Flag 0 matches every activity, not only those in the default category; true when at
        // least one matches.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        return list.size() > 0;
    }

    public static void sendEmail(Context context, String addr) {
        if (addr == null) {
            return;
        }

        // Prefixes bare addresses, so "user@x" becomes "mailto:user@x"; any string already
        // starting with "mailto" is left as is.
        if (!addr.startsWith("mailto")) {
            addr = "mailto:"+addr;
        }

        Intent email = new Intent(Intent.ACTION_SENDTO , Uri.parse(addr));
        // NEW_TASK lets application or service contexts start the email activity.
        email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        try {
            if (context != null) {
                try {
                    context.startActivity(email);
                } catch (ActivityNotFoundException e) {
                    // Falls back to launching the email app directly; if that package has no
                    // launch intent, the exception from startActivity is swallowed by the outer
                    // catch.
                    context.startActivity(context.getPackageManager().getLaunchIntentForPackage("com.android.email"));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Any failure, including a null url or no handler, returns false instead of throwing.
     */
    public static boolean openUrl(final Context context, String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Builds but does not start the intent; the mi-native data URI selects the new-tab page.
     */
    public static Intent newTabIntent(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.miui.android.apps.chrome.Main");
        intent.setPackage(context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setData(Uri.parse("mi-native://newtab/?tabIdx=3"));
        intent.putExtra("com.android.browser.application_id", context.getPackageName());
        return intent;
    }

    /**
     * Same target as newTabIntent but with no data URI, and it starts the activity itself.
     */
    public static boolean openBrowserNewTab(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClassName(context, "com.miui.android.apps.chrome.Main");
            intent.setPackage(context.getPackageName());
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Passing this app's package as the application id keeps the page in the caller's own browser.
     */
    public static boolean openUrlInBrowser(final Context context, String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent();
            intent.setClassName(context, "com.miui.android.apps.chrome.Main");
            intent.setData(uri);
            intent.putExtra("com.android.browser.application_id", context.getPackageName());
            intent.setPackage(context.getPackageName());
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Extras unparcel lazily, so a malformed bundle can throw here; any Throwable yields the
     * default.
     */
    public static boolean getBooleanExtra(Intent intent, String key, boolean defaultValue) {
        try {
            return intent.getBooleanExtra(key, defaultValue);
        } catch (Throwable ex) {
            Log.e("IntentUtils", "getBooleanExtra failed on intent " + intent);
            return defaultValue;
        }
    }

    public static Bundle getBundleExtra(Intent intent, String key) {
        try {
            return intent.getBundleExtra(key);
        } catch (Throwable ex) {
            Log.e("IntentUtils", "getBundleExtra failed on intent " + intent);
            return null;
        }
    }

    public static int getIntExtra(Intent intent, String key, int defaultValue) {
        try {
            return intent.getIntExtra(key, defaultValue);
        } catch (Throwable ex) {
            Log.e("IntentUtils", "getIntExtra failed on intent " + intent);
            return defaultValue;
        }
    }

    /**
     * T is unchecked here, so a stored Parcelable of another type fails at the caller's
     * assignment, outside this catch.
     */
    public static  <T extends Parcelable> T getParcelableExtra(Intent intent, String key) {
        try {
            return intent.getParcelableExtra(key);
        } catch (Throwable ex) {
            Log.e("IntentUtils", "getParcelableExtra failed on intent " + intent);
            return null;
        }
    }

    public static ArrayList<String> getStringArrayListExtra(Intent intent, String key) {
        try {
            return intent.getStringArrayListExtra(key);
        } catch (Throwable ex) {
            Log.e("IntentUtils", "getStringArrayListExtra failed on intent " + intent);
            return null;
        }
    }

    public static String getStringExtra(Intent intent, String key) {
        try {
            return intent.getStringExtra(key);
        } catch (Throwable ex) {
            Log.e("IntentUtils", "getStringExtra failed on intent " + intent);
            return null;
        }
    }

    /**
     * Starts the intent with no options bundle.
     */
    public static boolean startActivity(Context context, Intent intent) {
        return startActivitySafely(context, intent, null);
    }

    public static boolean startActivitySafely(Context context, Intent intent, Bundle options) {
        boolean result = false;
        // Only ActivityNotFoundException is caught and turned into false; other exceptions, such
        // as SecurityException, reach the caller.
        try {
            context.startActivity(intent, options);
            result = true;
        } catch (ActivityNotFoundException e) {
        }
        return result;
    }
}
