/*
 * Exception with no cause that carries ERROR.NO_NETWORK_ERROR and the fixed message "no network";
 * callers can match it by type or code.
 */
package miui.globalbrowser.common.retrofit.error;

import miui.globalbrowser.common.retrofit.ERROR;

/**
 * Raised before a request when the device has no network; it carries ERROR.NO_NETWORK_ERROR.
 */
public class NoNetworkException extends ResponseThrowable {
    public NoNetworkException() {
        super(null, ERROR.NO_NETWORK_ERROR, "no network");
    }
}
