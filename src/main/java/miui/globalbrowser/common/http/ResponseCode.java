/*
 * Holds int constants only; the private constructor keeps the class from being instantiated.
 */
package miui.globalbrowser.common.http;

/**
 * Error codes carried by ResponseThrowable for failures that are not the server's own codes.
 */
public final class ResponseCode {
    /**
     * Any failure that has no more specific code.
     */
    public static final int UNKNOWN = 1000;
    /**
     * The response could not be parsed.
     */
    public static final int PARSE_ERROR = 1001;

    private ResponseCode() {
    }
}
