/*
 * Both callbacks take no arguments, so a listener learns only the outcome and gets neither the
 * file nor the cause of a failure.
 */
package miui.globalbrowser.common.util;

/**
 * Told whether a download to a file ended well.
 */
public interface DownloadResultListener {
    void onSuccess();

    void onFailure();
}
