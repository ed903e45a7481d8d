/*
 * Defines the quick-links provider's base content URI, which HomepageContract extends.
 */
package miui.globalbrowser.common_business.constants;

import android.net.Uri;

public interface QuickLinksContract {
        Uri uri = Uri.parse("content://miui.globalbrowser.homepage.provider.quicklinks");
    }
