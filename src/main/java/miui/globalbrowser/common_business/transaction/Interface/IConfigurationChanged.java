package miui.globalbrowser.common_business.transaction.Interface;

import android.content.res.Configuration;

/**
 * The interface for configuration changed
 */
public interface IConfigurationChanged {
    /**
     * Through ObserverManager's callback proxy, each live observer gets this call in registration
     * order.
     */
    void onConfigurationChanged(Configuration newConfig);
}
