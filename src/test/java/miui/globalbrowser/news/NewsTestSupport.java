package miui.globalbrowser.news;

import android.content.Context;

import java.lang.reflect.Proxy;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common_business.network.DefaultInterceptorProvider;
import miui.globalbrowser.common_business.network.HttpClientProvider;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

/**
 * Does what the app's start does for the news pages until the browser core's Application comes in:
 * app info, settings, the app config service (privacy terms approved, nothing else on) and the
 * HTTP client.
 */
public final class NewsTestSupport {
    private NewsTestSupport() {
    }

    public static void startApp(Context context) {
        AppInfo.init(context, "test", 1, "1.0");
        KvPrefs.initPrefs(context);
        ServiceManager.registerService(AppConfig.class, (AppConfig) Proxy.newProxyInstance(AppConfig.class.getClassLoader(),
                new Class<?>[]{AppConfig.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType() == int.class ? (Object) 0 : null));
        HttpClientProvider.setInterceptorProvider(new DefaultInterceptorProvider());
    }

    public static void stopApp() {
        ServiceManager.unregisterService(AppConfig.class);
    }
}
