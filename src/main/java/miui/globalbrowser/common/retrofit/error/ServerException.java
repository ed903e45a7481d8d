/*
 * Unchecked exception that keeps the server's code in error, not in code; because it is a
 * RuntimeException, it passes through methods that declare no exceptions.
 */
package miui.globalbrowser.common.retrofit.error;

/**
 * The server answered with a code other than success; error and message are the server's own.
 */
public class ServerException extends RuntimeException {
    public int error;
    public String message;

    public ServerException(int error, String message) {
        super(message);
        this.error = error;
        this.message = message;
    }
}
