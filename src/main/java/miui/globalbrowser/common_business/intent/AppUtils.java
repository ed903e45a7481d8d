/*
 * Helpers that turn a JSON array into a list of non-empty strings and check whether a package is
 * present on the device.
 */
package miui.globalbrowser.common_business.intent;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AppUtils {
    /**
     * Returns an empty list for a null or empty array. Entries that optString turns into an empty
     * string are dropped, so ["a", "", "b"] yields [a, b].
     */
    public static List toStringList(JSONArray array) {
        ArrayList ret = new ArrayList();

        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); ++i) {
                String str = array.optString(i);
                if (TextUtils.isEmpty(str)) {
                    continue;
                }
                ret.add(str);
            }
        }

        return ret;
    }

    public static boolean isPackageInstalled(Context context, String name) {
        if (context == null || TextUtils.isEmpty(name)) {
            return false;
        }

        // The whitelist choice depends only on the SDK level being above 20. A whitelisted name
        // counts as installed without asking the PackageManager.
        boolean isGoogle = (Build.VERSION.SDK_INT) > 20;
        List<String> whitelist = PackageWhitelist.getInstance().getWhitelist(isGoogle);
        if (whitelist != null && whitelist.size() > 0 && whitelist.contains(name)) {
            return true;
        }

        try {
            // getPackageInfo throws when the package is not found, so reaching the next line means
            // it is installed; any exception yields false.
            context.getPackageManager().getPackageInfo(name, 0);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
