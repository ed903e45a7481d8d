/*
 * Collects device and app facts for reporting: carrier, tablet form factor, CPU platform, package
 * details, build type and the current network. initialize fills the static caches once; later
 * calls only refresh the stored context, and update replaces the network snapshot afterwards.
 * getDeviceInfoAsJSON reads these caches together with build, screen and language values into one
 * JSON object. Most values are computed on first use and then reused for the life of the process.
 */
package miui.globalbrowser.common_business.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import miui.globalbrowser.common.system.DeviceFlags;
import miui.globalbrowser.common.os.SystemUtil;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.common_business.transaction.proxy.BrowserProviderProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {
    /**
     * Holds package details read once from the PackageManager; targetSdkVersion starts at the
     * device SDK and is replaced only when package info is found.
     */
    private static class AppInfo {
        public int versionCode;
        public String versionName;
        public String packageName;
        public String channel;
        public int targetSdkVersion = Build.VERSION.SDK_INT;
    }

    private final static String LOGTAG = DeviceUtils.class.getName();

    public static String sCarrier;
    private static boolean sInitialized;
    private static boolean sIsTablet;
    private static AppInfo sAppInfo;
    private static String sPlatform;
    private static NetworkInfo sNetworkInfo;
    private static Context s_context;

    private static String sGaid;
    private static String sAndroidId;

    public static String getGaid() {
        return sGaid;
    }

    public static String getAndroidId() {
        return sAndroidId;
    }

    public static String getCarrier() {
        // Read lazily from the system property; a null or empty value is stored as "unknown" so
        // that later calls skip the lookup.
        if (sCarrier == null) {
            sCarrier = SystemUtil.getSystemProperty("ro.carrier.name", "unknown");
            if (sCarrier == null || sCarrier.length() == 0) {
                sCarrier = "unknown";
            }
        }
        return sCarrier;
    }

    public static NetworkInfo getNetworkInfo() {
        return sNetworkInfo;
    }

    public static void initialize(Context context) {
        if (context != null) {
            // The application context is stored even on repeated calls, but the one-time work
            // below runs only on the first call.
            s_context = context.getApplicationContext();
        }
        if (!sInitialized) {
            sNetworkInfo = NetworkUtil.getActiveNetwork(s_context);
            sCarrier = SystemUtil.getSystemProperty("ro.carrier.name", "unknown");
            if (sCarrier == null || sCarrier.length() == 0) {
                sCarrier = "unknown";
            }
            getAppInfo(context);
            // Called before sInitialized is set, so the tablet check actually measures the screen;
            // afterwards isTablet returns this cached answer.
            isTablet();
            sInitialized = true;
        }
    }

    /**
     * Callers pass new network info here so that the nt and snt values in getDeviceInfoAsJSON
     * follow the current connection.
     */
    public static void update(NetworkInfo info) {
        synchronized (LOGTAG) {
            sNetworkInfo = info;
        }
    }

    public static boolean isTabletMode() {
        return DeviceInfo.isTablet();
    }

    public static boolean isTablet() {
        // Measures only until initialize completes; afterwards the cached value is returned even
        // if the display changes.
        if (!sInitialized) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            float dpWidth = Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density;
            // Smallest side in dp, rounded to the nearest whole value: 1080x2340 pixels at density
            // 2.75 gives 1080/2.75 = 392.7, so 393 and a phone; 1600x2560 at density 2.0 gives
            // 800, a tablet.
            int currentSmallestWidth = (int) (0.5f + dpWidth);
            // a smallest width of at least 600dp counts as a tablet
            sIsTablet = currentSmallestWidth >= 600;
        }
        return sIsTablet;
    }

    public static boolean isX86() {
        return Build.CPU_ABI != null && Build.CPU_ABI.contains("x86");
    }

    public static String getPlatform() {
        if (sPlatform == null) {
            // Any ABI string containing x86, such as x86_64, counts as X86; everything else,
            // including arm64-v8a, is reported as ARM.
            sPlatform = isX86() ? "X86" : "ARM";
        }

        return sPlatform;
    }

    public static String getMiuiBigVersion() {
        return SystemUtil.getSystemProperty("ro.miui.ui.version.name", "");
    }

    public static AppInfo getAppInfo(Context context) {
        // The first call fixes the result for the process; later contexts are ignored once
        // sAppInfo is set.
        if (sAppInfo == null) {
            sAppInfo = new AppInfo();
            sAppInfo.packageName = context.getPackageName();
            PackageInfo pinfo = null;
            try {
                pinfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // If the package cannot be found, the version falls back to 1.0.0 and code 1, and
                // pinfo stays null so these are not overwritten below.
                sAppInfo.versionName = "1.0.0";
                sAppInfo.versionCode = 1;
            }

            try {
                // The channel comes from the manifest meta-data key CHANNEL; any failure,
                // including a missing meta-data bundle, leaves channel null.
                Object channel = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get("CHANNEL");
                if (channel != null) {
                    sAppInfo.channel = channel.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (pinfo != null) {
                sAppInfo.versionCode = pinfo.versionCode;
                sAppInfo.versionName = pinfo.versionName;
                sAppInfo.targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
            }
        }
        return sAppInfo;
    }

    public static String getAppVersionName(Context context) {
        return getAppInfo(context).versionName;
    }

    public static int getAppVersionCode(Context context) {
        return getAppInfo(context).versionCode;
    }

    public static String getAppPackageName(Context context) {
        return getAppInfo(context).packageName;
    }

    public static int getAppTargetSdkVersion(Context context) {
        return context == null ? Build.VERSION.SDK_INT : getAppInfo(context).targetSdkVersion;
    }

    public static String getAppChannel(Context context) {
        return getAppInfo(context).channel;
    }

    /**
     * On a JSONException the object built so far is logged and returned. JSONObject.put with a
     * null value removes the key, so carrier, gaid, android_id or channel are simply absent when
     * unknown.
     */
    public static JSONObject getDeviceInfoAsJSON(Context context, boolean stableNumber) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("language", LanguageUtil.languageTag);
            obj.put("region", LanguageUtil.region);
            obj.put("device", Build.DEVICE);
            obj.put("model", Build.MODEL);
            obj.put("product", Build.PRODUCT);
            obj.put("version_release", Build.VERSION.RELEASE);
            obj.put("version_incremental", Build.VERSION.INCREMENTAL);
            obj.put("version_name", DeviceUtils.getAppVersionName(context));
            obj.put("version_code", DeviceUtils.getAppVersionCode(context));
            obj.put("package_name", DeviceUtils.getAppPackageName(context));
            obj.put("channel", DeviceUtils.getAppChannel(context));
            obj.put("isTablet", isTablet());
            obj.put("platform", getPlatform());
            // Checked in the order alpha, development, stable, so a build with several flags
            // reports the first; stableNumber selects the numeric code 3, 2, 1 or 4 instead of the
            // label.
            if (DeviceFlags.isAlphaBuild) {
                obj.put("stable", stableNumber ? Integer.valueOf(3) : "alpha");
            } else if (DeviceFlags.isDevelopmentVersion) {
                obj.put("stable", stableNumber ? Integer.valueOf(2) : "dev");
            } else if (DeviceFlags.isStableVersion) {
                obj.put("stable", stableNumber ? Integer.valueOf(1) : "stable");
            } else {
                obj.put("stable", stableNumber ? Integer.valueOf(4) : "alpha1");
            }
            obj.put("screen_width", String.valueOf(DensityUtils.getDisplayMetrics().widthPixels));
            obj.put("screen_height", String.valueOf(DensityUtils.getDisplayMetrics().heightPixels));
            obj.put("screen_density", String.valueOf(DensityUtils.getDisplayMetrics().densityDpi));
            // Uses the cached field directly, so it is null unless initialize or getCarrier ran
            // first.
            obj.put("carrier", sCarrier);
            if (context != null) {
                obj.put("operator", NetworkUtil.getCarrierOperator(context));
                obj.put("device_hash", BrowserProviderProxy.getInstance().getAnonymousID());
            }

            obj.put("gaid", getGaid());
            obj.put("android_id", getAndroidId());

            NetworkInfo info = getNetworkInfo();
            if (info != null) {
                obj.put("nt", info.getTypeName());
                obj.put("snt", info.getSubtypeName());
            }
        } catch (JSONException e) {
            LogUtil.e(LOGTAG, e.toString());
        }
        return obj;
    }

    public static boolean needAddUAProfileHeader() {
        // True only when the device flag is set and the product's mod_device property ends with
        // _global.
        return DeviceFlags.isHongmiTwoX && SystemUtil.getSystemProperty("ro.product.mod_device", "").endsWith("_global");
    }

    public static boolean isNBehaviorEnabled() {
        // Both the device and the app's target SDK must be at least Android N; with no stored
        // context, the target check falls back to the device SDK.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getAppTargetSdkVersion(s_context) >= Build.VERSION_CODES.N;
    }

    public static String getBuildType() {
        if (DeviceFlags.isAlphaBuild) {
            return "alpha";
        } else if (DeviceFlags.isDevelopmentVersion) {
            return "development";
        } else if (DeviceFlags.isStableVersion) {
            return "stable";
        }
        return "unknown";
    }

    public static String getDefaultBrowserPackageName(Context context) {
        // A bare http URI makes the resolver pick whichever activity handles web links by default.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));

        String packageName = null;
        try {
            // resolveActivity may return null when nothing matches; the resulting exception is
            // caught and null is returned.
            packageName = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return packageName;
    }
}
