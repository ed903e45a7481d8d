/*
 * Holds the content Uri for download management, built by appending "downloadmanagement" to
 * VisitedUrls.URI.
 */
package miui.globalbrowser.download;

import android.net.Uri;

import miui.globalbrowser.common_business.provider.VisitedUrls;

public class DownloadProviderUris {
    public static final Uri managementUri = Uri.withAppendedPath(VisitedUrls.URI, "downloadmanagement");
}
