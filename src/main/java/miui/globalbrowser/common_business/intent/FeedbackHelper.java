/*
 * Opens a feedback channel for the user. On a MIUI ROM it sends the system bug-report intent and
 * falls back to a pre-filled email if nothing handles that intent; on other ROMs it goes straight
 * to email. MIUI is detected by reading build.prop keys on devices whose manufacturer is Xiaomi,
 * then by checking whether the cloud-service package is a system app. The email body combines
 * string resources with the app version, package name, model, locale and SDK level.
 */
package miui.globalbrowser.common_business.intent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.PackageUtils;
import miui.globalbrowser.common.util.IOUtils;
import miui.globalbrowser.common_business.R;

public class FeedbackHelper {
    /**
     * Starts only if some activity resolves the intent; otherwise it does nothing and gives no
     * error.
     */
    private static void sendFeedbackEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: limits the choice to email apps; the recipient goes in
        // EXTRA_EMAIL.
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@sample-app.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback-Sample App");
        intent.putExtra(Intent.EXTRA_TEXT, buildFeedbackBody(context));

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    private static String getAppVersionName(Context context) {
        PackageInfo pi = PackageUtils.getPackageInfo(context, context.getPackageName(), 0);
        // Returns an empty string, not null, when the package info is unavailable.
        return pi == null ? "" : pi.versionName;
    }

    private static String buildFeedbackBody(Context ctx) {
        StringBuilder sb = new StringBuilder();
        // The leading blank lines leave room for the user's own text above the device block.
        sb.append("\n\n");
        sb.append("-----------------------------------------------------------\n");
        Resources resources = ctx.getResources();
        sb.append(resources.getText(R.string.common_business_feedback_send_email_body_extra_info));
        sb.append("\n");
        sb.append("-----------------------------------------------------------\n");
        sb.append(resources.getText(R.string.common_business_info_app_version)).append(getAppVersionName(ctx)).append("\n");
        sb.append(resources.getText(R.string.common_business_info_app_package_name)).append(ctx.getPackageName()).append("\n");
        sb.append(resources.getText(R.string.common_business_info_product)).append(Build.MODEL).append("\n");
        // Country and language names come from the resources' locale and are shown in that
        // locale's language.
        sb.append(resources.getText(R.string.common_business_info_location)).append(resources.getConfiguration().locale.getDisplayCountry()).append("\n");
        sb.append(resources.getText(R.string.common_business_info_language)).append(resources.getConfiguration().locale.getDisplayLanguage()).append("\n");
        sb.append(resources.getText(R.string.common_business_info_system)).append("Android").append("\n");
        sb.append(resources.getText(R.string.common_business_info_system_version)).append(Build.VERSION.SDK_INT).append("\n");
        return sb.toString();
    }

    private static boolean isCloudServiceSystemApp() {
        PackageInfo p = PackageUtils.getPackageInfo(AppInfo.getAppContext(), "com.miui.cloudservice", 0);
        // True only when the package is installed and carries FLAG_SYSTEM.
        if (p != null && (p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isMiuiRom() {
        // Case-sensitive match; any of the three MIUI keys returns true at once. A read error or
        // no key found falls through to the cloud-service check, as do all non-Xiaomi devices.
        if (Build.MANUFACTURER.equals("Xiaomi")) {
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
                final Properties properties = new Properties();
                properties.load(stream);
                if (properties.getProperty("ro.miui.ui.version.code", null) != null
                        || properties.getProperty("ro.miui.ui.version.name", null) != null
                        || properties.getProperty("ro.miui.internal.storage", null) != null) {
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs on the early return as well, so the stream is closed on every path.
                IOUtils.closeQuietly(stream);
            }
        }
        return isCloudServiceSystemApp() ?  true : false;
    }

    private static void sendBugReport(Context context) {
        Intent intent = new Intent("miui.intent.action.BUGREPORT");
        intent.putExtra("packageName", context.getPackageName());
        // The title is passed as an int resource id, not as resolved text.
        intent.putExtra("appTitle", R.string.common_business_app_name);

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            sendFeedbackEmail(context);
        }
    }
    public static void openFeedback(Context context) {
        if (isMiuiRom()) {
            sendBugReport(context);
        } else {
            sendFeedbackEmail(context);
        }
    }
}
