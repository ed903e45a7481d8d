/*
 * Posts a runnable to the UI thread for the identity providers; null runnables are skipped.
 */
package miui.globalbrowser.common_business.identity;

import miui.globalbrowser.common.util.ThreadUtils;

public final class IdentityHelper {
    public static void postToMain(IdentitySource identity, Runnable r) {
        if (r != null) {
            ThreadUtils.postOnUiThread(r);
        }
    }

}
