/*
 * Re-exports the contract's quick-links URI, which query cursors use for change notifications.
 */
package miui.globalbrowser.homepage.provider;

import android.net.Uri;

import miui.globalbrowser.common_business.constants.QuickLinksContract;

public final class QuickLinksUris {
    public static final Uri quickLinksUri = QuickLinksContract.uri;
}
