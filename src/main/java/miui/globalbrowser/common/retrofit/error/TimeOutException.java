/*
 * Exception with no cause that carries ERROR.SOCKET_TIMEOUT and the fixed message "time out";
 * callers can match it by type or code.
 */
package miui.globalbrowser.common.retrofit.error;

import miui.globalbrowser.common.retrofit.ERROR;

/**
 * A load that gave no answer in time; it carries ERROR.SOCKET_TIMEOUT.
 */
public class TimeOutException extends ResponseThrowable {
    public TimeOutException() {
        super(null, ERROR.SOCKET_TIMEOUT, "time out");
    }
}
