/*
 * Application subclass that wires up the browser's shared services when a process starts. onCreate
 * runs homepage setup before super.onCreate, then configures the global context, the video
 * player's image loading, night mode and HTTP defaults. onInit does the bulk of startup unless
 * this is LeakCanary's analyzer process. It registers services, runs main-process-only
 * initializers or sets a data directory suffix for other processes, hooks activity lifecycle
 * callbacks that report foreground and background switches, and queues background identity,
 * channel and job work. installCrashHandler is a one-shot that replaces the default uncaught
 * exception handler and queues diagnostic reports.
 */
package com.miui.org.chromium.chrome.browser;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import base.app.BaseApplication;

import com.facebook.CustomTabMainActivity;
import com.facebook.FacebookSdk;
import com.miui.org.chromium.chrome.browser.bridge.BrowserFeatureBridge;
import com.miui.org.chromium.chrome.browser.crash.CrashHandler;
import com.miui.org.chromium.chrome.browser.impl.BrowserProviderImpl;
import com.miui.org.chromium.chrome.browser.privacy.PrivacyManager;
import com.miui.org.chromium.chrome.browser.signin.facebookauth.ReceiverUnregistrar;
import com.squareup.leakcanary.LeakCanary;

import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;

import java.io.IOException;
import java.net.SocketException;
import java.util.Locale;

import core.base.app.activity.lifecycle.AppContextHolder;
import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.system.SystemUtil;
import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.threadpool.BackgroundHandler;
import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common.util.StatusBarUtils;
import miui.globalbrowser.common.util.DeviceUtils;
import miui.globalbrowser.common.util.ExceptionReporter;
import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.job.BrowserJobScheduler;
import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.DefaultInterceptorProvider;
import miui.globalbrowser.common_business.network.EmptyRequestListener;
import miui.globalbrowser.common_business.network.HttpClientProvider;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.Interface.IBrowserProvider;
import miui.globalbrowser.common_business.provider.interfaces.ToggleService;
import miui.globalbrowser.common_business.transaction.Interface.OnAppForegroundSwitchListener;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import miui.globalbrowser.common_business.identity.provider.AnalyticsIdentity;
import miui.globalbrowser.common_business.identity.provider.AnonymousIdentity;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.exo.base.config.ExoPlayerConfig;
import miui.globalbrowser.homepage.HomepageModule;
import miui.globalbrowser.homepage.provider.QuickLinksDataProvider;
import miui.globalbrowser.news.core.NewsInitializer;

public class ChromeApplication extends BaseApplication {
    /**
     * Counts started activities, so the application as a whole is foreground while any activity is
     * started.
     */
    private ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleCallbacks() {
        // Number of activities started and not yet stopped. For example, A starts (0 to 1,
        // foreground reported), B starts (2), A stops (1), B stops (0, background reported).
        private int startedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Checked before the increment so only the first started activity triggers the
            // foreground notification.
            if (this.startedCount == 0) {
                ObserverManager.getCallBackInterface(OnAppForegroundSwitchListener.class).onSwitchToForeground(true, activity);
            }
            this.startedCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Decremented before the check so the last activity to stop brings the count to zero
            // and triggers the background notification.
            this.startedCount--;
            if (this.startedCount == 0) {
                ObserverManager.getCallBackInterface(OnAppForegroundSwitchListener.class).onSwitchToForeground(false, activity);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Facebook's custom tab activity leaves a broadcast receiver registered, and it is
            // unregistered here when that activity is destroyed.
            if (activity instanceof CustomTabMainActivity) {
                ReceiverUnregistrar.unregisterBroadcastReceiver((CustomTabMainActivity) activity);
            }
        }
    };
    /**
     * Makes installCrashHandler idempotent: the handler and the diagnostic tasks are set up at
     * most once per process.
     */
    private boolean crashHandlerInstalled;

    /**
     * Creates and discards a Handler on the thread that constructs the application, which binds it
     * to that thread's Looper.
     */
    private static class HandlerWarmup {
        private HandlerWarmup() {
            new Handler();
        }
    }

    public ChromeApplication() {
        new HandlerWarmup();
    }

    private void initHomepage() {
        HomepageModule.init(this);
    }

    private void scheduleJobs() {
        scheduleDailyJob();
    }

    // Runs one day after the reference time, or six days after it once that day has passed.
    private void scheduleDailyJob() {
        // A negative install time is clamped to zero so the arithmetic below starts from the
        // epoch.
        long refTimestamp = DeviceUtils.getFirstInstallTime(this);
        if (refTimestamp < 0) {
            refTimestamp = 0;
        }
        long now = System.currentTimeMillis();
        // Example: installed at T and now T+2h gives a delay of 22h. At T+3 days this is negative,
        // so the six-day target below gives 3 days instead.
        long delay = (refTimestamp + DateUtils.DAY_IN_MILLIS) - now;
        if (delay < 0) {
            delay = (518400000 + refTimestamp) - now;
        }
        // Past six days after install both delays are negative and no job is scheduled.
        if (delay >= 0) {
            // The job gets the delay and the delay plus one day as its two bounds.
            BrowserJobScheduler.schedule(delay, DateUtils.DAY_IN_MILLIS + delay);
        }
    }

    /**
     * Registers implementations keyed by interface. onInit calls this before the process-specific
     * initializers and before background work that may look these services up.
     */
    private void registerServices() {
        ServiceManager.registerService(AppConfig.class, new BrowserFeatureBridge());
        ServiceManager.registerService(IBrowserProvider.class, new BrowserProviderImpl());
        ServiceManager.registerService(ToggleService.class, BrowserPreferences.getInstance().toggleService);
    }

    /**
     * Does nothing until privacy consent is given. Any exception from the Facebook SDK init is
     * swallowed so it cannot abort application startup.
     */
    public static void initFacebookSdk(Context context) {
        if (PrivacyManager.getInstance().isPrivacyApproved()) {
            Analytics.enable();
            try {
                FacebookSdk.sdkInitialize(context);
            } catch (Exception e) {
            }
        }
    }

    /**
     * When LanguageUtil has no country, the locale state is sent as a non-thrown RuntimeException
     * through ExceptionReporter. The report includes LanguageUtil's locale, the default locale and
     * the first system locale. Any failure while building it is ignored.
     */
    private void logLocaleInfo() {
        try {
            if (TextUtils.isEmpty(LanguageUtil.country)) {
                String localeToString;
                LocaleListCompat localeListCompat = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
                Locale displayLocale = null;
                // An empty system locale list leaves displayLocale null, and that part of the
                // report becomes an empty string.
                if (localeListCompat.size() > 0) {
                    displayLocale = localeListCompat.get(0);
                }
                if (displayLocale != null) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("locale.toString(): ");
                    stringBuilder.append(displayLocale.toString());
                    stringBuilder.append(" ,locale.getCountry(): ");
                    stringBuilder.append(displayLocale.getCountry());
                    localeToString = stringBuilder.toString();
                } else {
                    localeToString = "";
                }
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append("LanguageUtil info: ");
                stringBuilder2.append(LanguageUtil.locale.toString());
                stringBuilder2.append(" ,display country: ");
                stringBuilder2.append(LanguageUtil.locale.getDisplayCountry());
                stringBuilder2.append(" ,again default: ");
                stringBuilder2.append(Locale.getDefault().toString());
                stringBuilder2.append(" ,TW: ");
                stringBuilder2.append(Locale.TAIWAN.toString());
                stringBuilder2.append(" ;localeListCompat.get(0): ");
                stringBuilder2.append(localeToString);
                ExceptionReporter.report(new RuntimeException(stringBuilder2.toString()));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Scans the calling thread's stack for a class matching "XposedBridge" and reports it as a
     * non-thrown exception. Errors during the scan are ignored.
     */
    private void checkXposedHook() {
        try {
            if (CrashHandler.containsClass(Thread.currentThread().getStackTrace(), "XposedBridge")) {
                ExceptionReporter.report(new RuntimeException("Xposed hook me"));
            }
        } catch (Exception e) {
        }
    }

    private void setRxErrorHandler() {
        // RxJava wraps errors with no subscriber in UndeliverableException, so the cause is
        // unwrapped before classification.
        RxJavaPlugins.setErrorHandler(throwable -> {
            if (throwable instanceof UndeliverableException) {
                throwable = throwable.getCause();
            }
            // Network I/O and interruption errors are dropped silently. NullPointerException,
            // IllegalArgumentException and IllegalStateException go to the current thread's
            // uncaught handler as crashes. Anything else is only logged.
            if ((throwable instanceof IOException) || (throwable instanceof SocketException)) {
                return;
            }
            if (throwable instanceof InterruptedException) {
                return;
            }
            if ((throwable instanceof NullPointerException) || (throwable instanceof IllegalArgumentException)) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
            } else if (throwable instanceof IllegalStateException) {
                Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), throwable);
            } else {
                LogUtil.w("ChromeApplication", "Undeliverable exception received, not sure what to do", throwable);
            }
        });
    }

    @Override
    protected void onInit() {
        // LeakCanary runs its heap analysis in a separate process, and that process skips all app
        // initialization.
        if (!LeakCanary.isInAnalyzerProcess(this)) {
            LeakCanary.install(this);
            setRxErrorHandler();
            AppInfo.init(this, "3.8.1", 20210915, "release");
            AppContextHolder.init();
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                getSystemService("connectivity");
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
            }
            // Routes AsyncTask work through the browser's core executor.
            SystemUtil.setAsyncTaskExecutor(BrowserExecutorManager.coreTaskExecutor());
            KvPrefs.initPrefs(this);
            AppConstants.init();
            CommonInitializer.init(this);
            StatusBarUtils.initDisplayMetrics(this);
            DeviceInfo.init(this);
            registerServices();
            // Main and secondary processes are told apart by process name. A name that cannot be
            // resolved counts as a secondary process.
            String currentProcessName = getCurrentProcessName();
            if (isMainProcess(currentProcessName)) {
                MainProcessInitializer.getInstance().init(this);
                NewsInitializer.init(this);
            } else {
                // Secondary processes pass their process name to BrowserPreferences as a data
                // directory suffix instead of running the main-process initializers.
                BrowserPreferences.setDataDirectorySuffix(currentProcessName);
            }
            QuickLinksDataProvider.getInstance(this).refresh(false);
            initFacebookSdk(getApplicationContext());
            BrowserJobScheduler.getInstance().init(this);
            ClipboardMonitor.getInstance().start(this);
            // Registered after initialization, so the callbacks only start counting activities
            // from here on.
            registerActivityLifecycleCallbacks(this.lifecycleCallbacks);
            // Work that can run off the main thread: an identity fetch with no arguments, client
            // channel detection, daily job scheduling and, with consent, an analytics identity
            // refresh.
            BackgroundHandler.execute(() -> {
                AnonymousIdentity.INSTANCE.fetch(null, null);
                BrowserPreferences.detectClientChannel(getApplicationContext());
                scheduleJobs();
                if (PrivacyManager.getInstance().isPrivacyApproved()) {
                    AnalyticsIdentity.INSTANCE.refresh();
                }
            });
        }
    }

    /**
     * Tries three sources in order. Application.getProcessName works on API 28 and up, then
     * ActivityThread is queried through reflection, then the running-process list is matched
     * against this pid. The result may be null if all three fail.
     */
    public String getCurrentProcessName() {
        String processName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName();
        }
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        Object activityThread = null;
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null, new Object[0]);
            processName = (String) activityThreadClass.getMethod("getProcessName").invoke(activityThread, new Object[0]);
        } catch (Throwable e) {
            LogUtil.e("ChromiumApplication", "getProcessName", e);
        }
        if (TextUtils.isEmpty(processName)) {
            try {
                // getRunningAppProcesses can return null. The resulting exception is caught and
                // logged, and null is returned.
                for (ActivityManager.RunningAppProcessInfo info : ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
                    if (info.pid == Process.myPid()) {
                        processName = info.processName;
                    }
                }
            } catch (Throwable e2) {
                LogUtil.e("ChromiumApplication", "getProcessName", e2);
            }
        }
        return processName;
    }

    /**
     * Once installed, CrashHandler becomes the default uncaught handler. The Rx error handler then
     * reaches it for threads that have no handler of their own.
     */
    public void installCrashHandler() {
        if (!this.crashHandlerInstalled) {
            this.crashHandlerInstalled = true;
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
            BackgroundHandler.execute(new Runnable() {
                public void run() {
                    ChromeApplication.this.checkXposedHook();
                    ChromeApplication.this.logLocaleInfo();
                }
            });
        }
    }

    /**
     * The main process is named after the package. A null name compares unequal, so it returns
     * false.
     */
    public boolean isMainProcess(String processName) {
        return TextUtils.equals(processName, getPackageName());
    }

    /**
     * Homepage setup runs before super.onCreate, and the remaining configuration runs after it.
     */
    public void onCreate() {
        initHomepage();
        super.onCreate();
        GlobalContext.init(getApplicationContext());
        ExoPlayerConfig imageLoader = ExoPlayerConfig.getInstance();
        imageLoader.context(this);
        imageLoader.debug(false);
        // Adapts the player's image-loading interface to the shared ImageLoader and passes -1 as
        // its fourth argument.
        imageLoader.imageLoader(new miui.globalbrowser.exo.base.config.ImageLoader() {
            @Override
            public void load(ImageView view, String url, int placeHolderRes) {
                ImageLoader.load(url, view, placeHolderRes, -1);
            }
        });
        // The app-wide night mode follows the browser's night reading preference at launch.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(BrowserPreferences.getInstance().isNightReadMode() ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
        ApiRequest.setListener(new EmptyRequestListener());
        HttpClientProvider.setInterceptorProvider(new DefaultInterceptorProvider());
    }
}
