/*
 * Sends a caught throwable both to the error log and to CrashUtils, so the failure is kept while
 * the app carries on.
 */
package miui.globalbrowser.common.util;

/**
 * Reports a caught exception that the app survives: it goes to the log and the crash log.
 */
public class ExceptionReporter {
    public static void report(Throwable throwable) {
        // String.valueOf turns a null throwable into the text "null" instead of throwing here.
        LogUtil.e("ExceptionReporter", String.valueOf(throwable), throwable);
        CrashUtils.logException(throwable);
    }
}
