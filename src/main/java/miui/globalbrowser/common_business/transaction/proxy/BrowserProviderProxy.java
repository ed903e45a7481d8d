/*
 * Singleton facade over the IBrowserProvider service. Each call looks the provider up in
 * ServiceManager at call time and forwards to it, so a provider registered after startup is picked
 * up without recreating the proxy. When no provider is registered, the string queries return null
 * and the boolean queries return false. The anonymous ID bypasses the provider and comes straight
 * from the statistics SDK, using the application context.
 */
package miui.globalbrowser.common_business.transaction.proxy;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common_business.transaction.Interface.IBrowserProvider;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

/* Singleton */
public class BrowserProviderProxy {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile BrowserProviderProxy sBrowserProviderProxy = null;

    private BrowserProviderProxy() {}

    public static BrowserProviderProxy getInstance() {
        // The unlocked check avoids synchronizing on every call; the second check inside the lock
        // stops two racing threads from each creating an instance.
        if (sBrowserProviderProxy == null) {
            synchronized (BrowserProviderProxy.class) {
                if (sBrowserProviderProxy == null) {
                    sBrowserProviderProxy = new BrowserProviderProxy();
                }
            }
        }
        return sBrowserProviderProxy;
    }

    public String getLanguage() {
        IBrowserProvider browserProvider = ServiceManager.getService(IBrowserProvider.class);
        if (browserProvider != null) {
            return browserProvider.getLanguage();
        }

        return null;
    }

    public boolean isNightModeEnabled() {
        IBrowserProvider browserProvider = ServiceManager.getService(IBrowserProvider.class);
        if (browserProvider != null) {
            return browserProvider.isNightModeEnabled();
        }

        return false;
    }

    public boolean urlHasAcceptableScheme(String url) {
        IBrowserProvider browserProvider = ServiceManager.getService(IBrowserProvider.class);
        if (browserProvider != null) {
            return browserProvider.urlHasAcceptableScheme(url);
        }

        return false;
    }

    public String getReportSearchEngine() {
        IBrowserProvider browserProvider = ServiceManager.getService(IBrowserProvider.class);
        if (browserProvider != null) {
            return browserProvider.getReportSearchEngine();
        }

        return null;
    }

    public String getAnonymousID() {
        return MiStatInterface.getAnonymousID(AppInfo.getAppContext());
    }
}
