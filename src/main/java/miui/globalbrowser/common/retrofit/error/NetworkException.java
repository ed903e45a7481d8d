/*
 * Exception with no cause that carries ERROR.NETWORK_ERROR and the fixed message "network error";
 * callers can match it by type or code.
 */
package miui.globalbrowser.common.retrofit.error;

import miui.globalbrowser.common.retrofit.ERROR;

/**
 * A request or page load that failed on the network; it carries ERROR.NETWORK_ERROR.
 */
public class NetworkException extends ResponseThrowable {
    public NetworkException() {
        super(null, ERROR.NETWORK_ERROR, "network error");
    }
}
