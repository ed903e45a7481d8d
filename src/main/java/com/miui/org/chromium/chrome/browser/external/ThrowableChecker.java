/*
 * Walks a throwable and then each cause in turn, builds "class.method" for every stack frame and
 * compares it with the wanted name, returning on the first match. The class is used only through
 * its static method.
 */
package com.miui.org.chromium.chrome.browser.external;

/**
 * Looks through a throwable and its causes for a given stack frame.
 */
public class ThrowableChecker {

    private ThrowableChecker() {
    }

    /**
     * True when the throwable or one of its causes has a frame named frame, written as
     * "class.method" (for a constructor "android.webkit.WebView.&lt;init&gt;").
     */
    public static boolean hasStackFrame(Throwable throwable, String frame) {
        for (Throwable t = throwable; t != null; t = t.getCause()) {
            StackTraceElement[] stack = t.getStackTrace();
            if (stack == null) {
                continue;
            }
            for (StackTraceElement element : stack) {
                if (frame.equals(element.getClassName() + "." + element.getMethodName())) {
                    return true;
                }
            }
            // A throwable that is its own cause would make the loop visit it forever, so the walk
            // stops after one pass over it.
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }
}
