/*
 * Integer codes stored in ResponseThrowable.code; each error subclass passes one fixed constant,
 * and EmptyException reuses UNKNOWN rather than having its own code.
 */
package miui.globalbrowser.common.retrofit;

/**
 * Error codes that ExceptionHandle gives a ResponseThrowable for failures that are not the
 * server's own codes. UNKNOWN and PARSE_ERROR have the values of common.http.ResponseCode.
 */
public class ERROR {
    public static final int UNKNOWN = 1000;
    public static final int PARSE_ERROR = 1001;
    public static final int NETWORK_ERROR = 1002;
    public static final int HTTP_ERROR = 1003;
    public static final int SSL_ERROR = 1005;
    public static final int SOCKET_TIMEOUT = 1006;
    /**
     * No connection at all: the request was never sent.
     */
    public static final int NO_NETWORK_ERROR = 1007;
}
