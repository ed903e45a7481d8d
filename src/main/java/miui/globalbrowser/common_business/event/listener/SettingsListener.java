package miui.globalbrowser.common_business.event.listener;

/**
 * The browser screen, registered with ServiceManager, applying settings that change its window.
 */
public interface SettingsListener {
    /**
     * secure: the window's content is kept out of screenshots and the recent-apps preview.
     */
    void setSecureMode(boolean secure);
}
