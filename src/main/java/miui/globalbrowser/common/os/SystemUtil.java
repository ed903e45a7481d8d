/*
 * Reaches hidden Android and MIUI platform APIs through reflection and installs a rejection
 * handler on the AsyncTask pool. A static initializer reads two platform constants once, keeping
 * the hard-coded defaults when a lookup fails. The lookup methods resolve a Method on first use,
 * cache it in a static field and reuse it after that. Exceptions from these reflective calls are
 * caught and logged, and the caller gets the default value, null or no effect instead.
 */
package miui.globalbrowser.common.os;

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
    private static Class<?> systemPropertiesClass;
    private static Method GET_SYSTEM_PROPERTY, SET_FORCE_NIGHT_MODE;
    private static Class<?> nightModeInjectorClass;
    private static Method GET_FEATURE_PARSER_STRING;
    private static Class<?> featureParserClass;

    /**
     * Fallback key, overwritten by the Settings.System constant of the same name when the static
     * initializer can read it.
     */
    public static String SCREEN_AUTO_BRIGHTNESS_ADJ = "screen_auto_brightness_adj";
    /**
     * Fallback value, overwritten by PowerManager's static field of the same name when it can be
     * read.
     */
    public static int BRIGHTNESS_ON = 255;

    static {
        // Each constant is read in its own try block, so a failure on the first does not stop the
        // second from being read; get(null) works because the fields are static.
        try {
            Field field = ReflectUtil.getFieldByClassName("android.provider.Settings$System", "SCREEN_AUTO_BRIGHTNESS_ADJ");
            SCREEN_AUTO_BRIGHTNESS_ADJ = (String)field.get(null);
        } catch(Exception ex) {
            if (LogUtil.enable()) {
                LogUtil.d("SystemUtil", "android.provider.Settings.System.SCREEN_AUTO_BRIGHTNESS_ADJ ex = " + ex);
            }
        }
        try {
            Field field = ReflectUtil.getField(PowerManager.class, "BRIGHTNESS_ON");
            BRIGHTNESS_ON = field.getInt(null);
        } catch(Exception ex) {
            if (LogUtil.enable()) {
                LogUtil.d("SystemUtil", "android.os.PowerManager.BRIGHTNESS_ON ex = " + ex);
            }
        }
    }

    /**
     * Calls the hidden SystemProperties.get(key, default) and returns its result, or defValue when
     * the class or method cannot be resolved or the call throws.
     */
    public static String getSystemProperty(String key, String defValue) {
        try {
            // The Method is resolved once and cached; while it is still null, every call retries
            // the lookup.
            if (GET_SYSTEM_PROPERTY == null) {
                systemPropertiesClass = ReflectUtil.forName("android.os.SystemProperties");
                GET_SYSTEM_PROPERTY = ReflectUtil.getMethod(systemPropertiesClass, "get", String.class, String.class);
            }
            return (String)ReflectUtil.invokeMethod(GET_SYSTEM_PROPERTY, null, key, defValue);

        } catch(Exception ex) {
            if (LogUtil.enable()) {
                LogUtil.d("SystemUtil", "android.os.SystemProperties.getSystemProperty ex = " + ex);
            }
            return defValue;
        }
    }

    /**
     * Makes executor AsyncTask's default through the hidden setDefaultExecutor, then gives
     * AsyncTask.THREAD_POOL_EXECUTOR, not the passed executor, a handler that logs every queued
     * task before rejecting. If the reflective call throws, control jumps to the catch and the
     * handler is never installed.
     */
    public static void setAsyncTaskDefaultExecutor(Executor executor) {
        Method method;
        try {
            method = ReflectUtil.getMethod(AsyncTask.class, "setDefaultExecutor", Executor.class);
            ReflectUtil.invokeMethod(method, null, executor);

            // The cast assumes the platform pool is a ThreadPoolExecutor; a ClassCastException
            // lands in the catch below and is only logged.
            ThreadPoolExecutor poolExecutor = (ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR;
            poolExecutor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
                @Override
                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                    int size = executor.getQueue().size();
                    Object[] arr = executor.getQueue().toArray();
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < size; i++) {
                        LogUtil.f("SystemUtil", "AsyncTask, work " + i + arr[i]);
                        sb.append(arr[i].toString()).append(";");
                    }
                    // The task is still rejected after logging; the exception message carries the
                    // rejected task, the pool and the queued entries joined by semicolons.
                    throw new RejectedExecutionException("Task " + r.toString() +
                            " rejected from " + executor.toString() + " queue: " + sb.toString());
                }
            });
        } catch(Exception ex) {
            LogUtil.f("SystemUtil", "call setDefaultExecutor ex = " + ex);
        }
    }

    public static boolean isPowerSaveMode(Context context) {
        return false;
    }


    /**
     * Returns the value MIUI's FeatureParser holds under config_useragentprofile_url, or null when
     * the class is absent or the call fails.
     */
    public static String getUAProfileString() {
        try {
            if (GET_FEATURE_PARSER_STRING == null) {
                featureParserClass = ReflectUtil.forName("miui.util.FeatureParser");
                GET_FEATURE_PARSER_STRING = ReflectUtil.getMethod(featureParserClass, "getString", String.class);
            }
            return (String)ReflectUtil.invokeMethod(GET_FEATURE_PARSER_STRING, null, "config_useragentprofile_url");
        } catch(Exception ex) {
            if (LogUtil.enable()) {
                LogUtil.d("SystemUtil", "miui.util.FeartureParser.getString ex = " + ex);
            }
        }

        return null;
    }

    /**
     * Calls NightModeInjector.setForceNightMode, then writes the same flag straight into its
     * static sNightMode field; setAccessible lets the write reach a field that may not be public.
     * If the method call throws, the field write is skipped.
     */
    public static void setForceNightMode(boolean forceNightMode) {
        try {
            if (SET_FORCE_NIGHT_MODE == null) {
                nightModeInjectorClass = ReflectUtil.forName("android.util.NightModeInjector");
                SET_FORCE_NIGHT_MODE = ReflectUtil.lookupMethod(nightModeInjectorClass, "setForceNightMode", boolean.class);
            }
            ReflectUtil.invokeMethod(SET_FORCE_NIGHT_MODE, null, forceNightMode);

            Field field = ReflectUtil.getField(nightModeInjectorClass, "sNightMode");
            field.setAccessible(true);
            field.set(null, forceNightMode);
        } catch(Exception ex) {
            if (LogUtil.enable()) {
                LogUtil.d("SystemUtil", "android.util.NightModeInjector.setForceNightMode ex = " + ex);
            }
        }
    }

}
