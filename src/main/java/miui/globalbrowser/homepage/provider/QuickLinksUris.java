package miui.globalbrowser.homepage.provider;

import android.net.Uri;

import miui.globalbrowser.common_business.contract.QuickLinksUri;

/**
 * The one URI that the provider registers on every query cursor.
 */
public final class QuickLinksUris {
    public static final Uri quickLinksUri = QuickLinksUri.uri;
}
