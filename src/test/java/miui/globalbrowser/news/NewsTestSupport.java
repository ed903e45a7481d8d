/*
 * Sets up the app-wide state the news tests need and gives them ways to wait on the main looper.
 * startApp must run before any news code in a test, and stopApp after it, since stopApp drops the
 * AppConfig service that startApp registered. startSite runs after startApp: it starts a
 * VideoSiteServer and switches the converter to that server's copy of the instructions. until
 * polls a condition while the clock moves. instructionsVersion is static, so it is shared by every
 * test in the JVM.
 */
package miui.globalbrowser.news;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Proxy;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.AssetUtils;
import miui.globalbrowser.common_business.network.DefaultInterceptorProvider;
import miui.globalbrowser.common_business.network.HttpClientProvider;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import miui.globalbrowser.news.webconverter.ConverterManager;
import stub.videosite.VideoSiteServer;

/**
 * Does what the app's start does for the news pages until the browser core's Application comes in:
 * app info, settings, the app config service (privacy terms approved, nothing else on) and the
 * HTTP client.
 */
public final class NewsTestSupport {
    /**
     * Pre-incremented by each startSite, so every save passes a version number no earlier call
     * used (101, 102, ...).
     */
    private static int instructionsVersion = 100;

    private NewsTestSupport() {
    }

    public static void startApp(Context context) {
        AppInfo.init(context, "test", 1, "1.0");
        KvPrefs.initPrefs(context);
        // The proxy answers every boolean method with false, every int method with 0 and every
        // other method with null, so each switch the app reads stays off.
        ServiceManager.registerService(AppConfig.class, (AppConfig) Proxy.newProxyInstance(AppConfig.class.getClassLoader(),
                new Class<?>[]{AppConfig.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
                        : method.getReturnType() == int.class ? (Object) 0 : null));
        HttpClientProvider.setInterceptorProvider(new DefaultInterceptorProvider());
    }

    /**
     * Starts the video site stand-in with the app's converter instructions, and points the app's
     * converter at it through its own instructions update.
     */
    public static void startSite(Context context, VideoSiteServer site) throws Exception {
        site.start();
        // Gives the server the instruction text bundled in the app's assets, which the converter
        // then fetches from the server's instructions.json.
        site.setInstructions(AssetUtils.readText(context, "feed/youtube_instructions.json"));
        ConverterManager.getInstance().saveAndReload(++instructionsVersion, site.baseUrl() + "/instructions.json");
        // Waits up to 200 × 20 ms (about 4 s) for the reload; a non-null list config for any path
        // under the server's base URL shows the new instructions are in force.
        for (int i = 0; i < 200 && ConverterManager.getInstance().getListConfig(site.baseUrl() + "/x") == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("instructions from the site", ConverterManager.getInstance().getListConfig(site.baseUrl() + "/x") != null);
    }

    /**
     * Runs the main looper, the clock moving, until the converter's pages (loaded by the start command's
     * web engine) have given what the test waits for, or five seconds have passed.
     */
    public static void until(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds: each moves the looper clock 100 ms and sleeps 50 ms for background
        // threads. That is about five seconds of real time and ten of clock time. It returns
        // silently on timeout, so callers assert again afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }

    public static void stopApp() {
        ServiceManager.unregisterService(AppConfig.class);
    }
}
