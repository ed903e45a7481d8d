package miui.globalbrowser.common_business.intent;

/**
 * Marks a holder of the browser's settings (the settings singleton); it declares no calls of its
 * own.
 */
public interface ConfigListener {
}
