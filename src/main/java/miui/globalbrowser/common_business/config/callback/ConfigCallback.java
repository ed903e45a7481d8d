/*
 * A callback that receives the server's new home page settings as an object.
 */
package miui.globalbrowser.common_business.config.callback;

import miui.globalbrowser.common_business.provider.HomePageSettings;

/**
 * The interface for home page settings changed on the server. Listeners register through
 * HomePageSettingsLoader; HomePageSettings calls them through ObserverManager before the new
 * values are saved.
 */
public interface ConfigCallback {
    /**
     * The argument holds the new values. Reading stored settings inside this callback may still
     * give the old ones, since the new values are saved afterwards.
     */
    void onSettingsChanged(HomePageSettings settings);
}
