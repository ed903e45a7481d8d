/*
 * Exception with no cause that carries ERROR.PARSE_ERROR and the fixed message "parse error";
 * callers can match it by type or code.
 */
package miui.globalbrowser.common.retrofit.error;

import miui.globalbrowser.common.retrofit.ERROR;

/**
 * A page or response that could not be read into data; it carries ERROR.PARSE_ERROR.
 */
public class ParseException extends ResponseThrowable {
    public ParseException() {
        super(null, ERROR.PARSE_ERROR, "parse error");
    }
}
