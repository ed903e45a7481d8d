/*
 * Calls hidden system APIs through reflection to read system properties and a device feature
 * string, swap the default AsyncTask executor and force night mode. Each method caches its
 * reflected class and Method in static fields on first use, so a lookup runs once after a success
 * and again after a failure. Errors are caught and logged, and the caller gets a default value or
 * the call does nothing. Failures in the static block's probes of two system constants are only
 * logged.
 */
package miui.globalbrowser.common.system;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import miui.globalbrowser.common.reflect.ReflectUtil;
import miui.globalbrowser.common.util.LogUtil;

public class SystemUtil {
    private static Class<?> featureParserClass;
    private static Method getFeatureStringMethod;
    private static Method getSystemPropertyMethod;
    private static Class<?> nightModeInjectorClass;
    private static Method setForceNightModeMethod;
    private static Class<?> systemPropertiesClass;

    /**
     * Returns defValue on any failure instead of throwing; for example, get("some.key", "0")
     * yields "0" when SystemProperties cannot be reached.
     */
    public static String getSystemProperty(String key, String defValue) {
        try {
            if (getSystemPropertyMethod == null) {
                systemPropertiesClass = ReflectUtil.findClass("android.os.SystemProperties");
                getSystemPropertyMethod = ReflectUtil.getMethod(systemPropertiesClass, "get", String.class, String.class);
            }
            return (String) ReflectUtil.invoke(getSystemPropertyMethod, null, key, defValue);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d("SystemUtil", "android.os.SystemProperties.getSystemProperty ex = " + e);
            }
            return defValue;
        }
    }

    public static String getUserAgentProfileUrl() {
        try {
            if (getFeatureStringMethod == null) {
                featureParserClass = ReflectUtil.findClass("miui.util.FeatureParser");
                getFeatureStringMethod = ReflectUtil.getMethod(featureParserClass, "getString", String.class);
            }
            // Queries one fixed feature key; returns null when FeatureParser or the key cannot be
            // reached.
            return (String) ReflectUtil.invoke(getFeatureStringMethod, null, "config_useragentprofile_url");
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d("SystemUtil", "miui.util.FeartureParser.getString ex = " + e);
            }
            return null;
        }
    }

    public static boolean isDarkModeSupported(Context context) {
        // Returns false for every context.
        return false;
    }

    public static void setAsyncTaskExecutor(Executor executor) {
        try {
            // The rejection handler below is in the same try, so it is installed only if
            // setDefaultExecutor succeeds; a failed cast of THREAD_POOL_EXECUTOR to
            // ThreadPoolExecutor is caught too, and failures here are logged whether or not
            // LogUtil is enabled.
            Method method = ReflectUtil.getMethod(AsyncTask.class, "setDefaultExecutor", Executor.class);
            ReflectUtil.invoke(method, null, executor);
            // Report the queued work when a task is rejected
            ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).setRejectedExecutionHandler(new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
                    // Logs each queued task and joins them with ";", then still throws
                    // RejectedExecutionException so the submitter sees the rejection; for example,
                    // a queue of A and B gives "queue: A;B;".
                    int size = e.getQueue().size();
                    Object[] work = e.getQueue().toArray();
                    StringBuilder names = new StringBuilder();
                    for (int i = 0; i < size; i++) {
                        LogUtil.d("SystemUtil", "AsyncTask, work " + i + work[i]);
                        names.append(work[i].toString());
                        names.append(";");
                    }
                    throw new RejectedExecutionException("Task " + r.toString() + " rejected from " + e.toString() + " queue: " + names.toString());
                }
            });
        } catch (Exception e) {
            LogUtil.d("SystemUtil", "call setDefaultExecutor ex = " + e);
        }
    }

    public static void setForceNightMode(boolean forceMode) {
        try {
            if (setForceNightModeMethod == null) {
                nightModeInjectorClass = ReflectUtil.findClass("android.util.NightModeInjector");
                setForceNightModeMethod = ReflectUtil.lookupMethod(nightModeInjectorClass, "setForceNightMode", Boolean.TYPE);
            }
            // Calls the injector first and then writes sNightMode directly, with setAccessible
            // allowing the write even if the field is private, so both end up holding forceMode.
            ReflectUtil.invoke(setForceNightModeMethod, null, Boolean.valueOf(forceMode));
            Field nightModeField = ReflectUtil.getField(nightModeInjectorClass, "sNightMode");
            nightModeField.setAccessible(true);
            nightModeField.set(null, Boolean.valueOf(forceMode));
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d("SystemUtil", "android.util.NightModeInjector.setForceNightMode ex = " + e);
            }
        }
    }

    static {
        // Each probe has its own try, so a missing constant only produces a log line.
        try {
            String autoBrightnessAdj = (String) ReflectUtil.getFieldByClassName("android.provider.Settings$System", "SCREEN_AUTO_BRIGHTNESS_ADJ").get(null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d("SystemUtil", "android.provider.Settings.System.SCREEN_AUTO_BRIGHTNESS_ADJ ex = " + e);
            }
        }
        try {
            ReflectUtil.getField(PowerManager.class, "BRIGHTNESS_ON").getInt(null);
        } catch (Exception e) {
            if (LogUtil.enable()) {
                LogUtil.d("SystemUtil", "android.os.PowerManager.BRIGHTNESS_ON ex = " + e);
            }
        }
    }
}
