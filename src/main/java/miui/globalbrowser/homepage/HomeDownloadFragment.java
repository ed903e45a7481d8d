/*
 * Subclass of DownloadManagementFragment that adds no behaviour of its own.
 */
package miui.globalbrowser.homepage;

import miui.globalbrowser.download.DownloadManagementFragment;

public class HomeDownloadFragment extends DownloadManagementFragment {
}
