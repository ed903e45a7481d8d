/*
 * Keeps the start mode in a static int that reads 0 until setMode runs; the field is not volatile.
 */
package core.base.app.api.config;

/**
 * How the browser was started this time. 1 marks a start from the browser's own launcher entry;
 * 0, the default, any other start.
 */
public class ModeConfig {
    private static int sMode;

    private ModeConfig() {
    }

    public static int getMode() {
        return sMode;
    }

    public static void setMode(int mode) {
        sMode = mode;
    }
}
