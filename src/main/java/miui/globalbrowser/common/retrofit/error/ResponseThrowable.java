/*
 * Checked exception that pairs an int code with an optional cause and message; its subclasses fix
 * both the code and the message.
 */
package miui.globalbrowser.common.retrofit.error;

/**
 * A failed request as callers see it: the cause, an error code (an ERROR constant or the server's
 * own code) and a message to show or report.
 */
public class ResponseThrowable extends Exception {
    public int code;
    public String message;

    /**
     * The public message field stays null here, while getMessage() falls back to the cause's
     * toString(), as Exception(Throwable) does.
     */
    public ResponseThrowable(Throwable throwable, int code) {
        super(throwable);
        this.code = code;
    }

    public ResponseThrowable(Throwable throwable, int code, String message) {
        super(message, throwable);
        this.code = code;
        this.message = message;
    }
}
