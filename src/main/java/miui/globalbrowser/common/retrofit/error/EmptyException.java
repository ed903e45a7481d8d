/*
 * Exception with no cause that carries ERROR.UNKNOWN and the fixed message "empty data", so
 * callers can match it by type or by code.
 */
package miui.globalbrowser.common.retrofit.error;

import miui.globalbrowser.common.retrofit.ERROR;

/**
 * A request that succeeded but gave no data (an empty or null result); it carries ERROR.UNKNOWN.
 */
public class EmptyException extends ResponseThrowable {
    public EmptyException() {
        super(null, ERROR.UNKNOWN, "empty data");
    }
}
