package miui.globalbrowser.common_business.constants;

import android.net.Uri;

public interface HomepageContract {
    /**
     * Both homepage URIs derive from QuickLinksContract.uri, so they follow any change to it.
     */
    Uri homepageUri = Uri.withAppendedPath(QuickLinksContract.uri, "homepage");
    Uri homepageQuickUri = Uri.withAppendedPath(QuickLinksContract.uri, "homepage_quick");
}
