/*
 * Collects app and device facts and bundles them into JSON for requests. Package name, version and
 * channel are read from PackageManager once and cached in a static AppInfo. Carrier comes from a
 * system property, platform from the CPU ABI, and build type from DeviceFlags. buildDeviceInfoJson
 * reads these getters and the carrier field. init stores the application context used by
 * isAtLeastNougat and preloads carrier and app info on its first call. Without init, getAppInfo
 * fills the cache on first use and the carrier field stays null until getCarrierName runs.
 */
package miui.globalbrowser.common_business.intent;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import miui.globalbrowser.common.system.DeviceFlags;
import miui.globalbrowser.common.system.SystemUtil;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common_business.page.CurrentPageHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    private static final String TAG = "miui.globalbrowser.common_business.l.h";
    private static Context appContext;
    private static boolean initialized;
    /**
     * Filled by the first getAppInfo call and never refreshed, so later calls ignore the context
     * they pass.
     */
    private static AppInfo cachedAppInfo = null;
    private static String platform = null;
    public static String carrier = null;
    private static class AppInfo {
        public String packageName;
        public int versionCode;
        public String versionName;
        /**
         * Starts at the device SDK level and keeps that value if the package lookup fails.
         */
        public int targetSdkVersion = Build.VERSION.SDK_INT;
        public String channel;

        private AppInfo() {
        }
    }

    public static String getChannel(Context context) {
        return getAppInfo(context).channel;
    }

    /**
     * Package info and meta-data are looked up separately, so a failure in one does not stop the
     * other.
     */
    public static AppInfo getAppInfo(Context context) {
        if (cachedAppInfo == null) {
            cachedAppInfo = new AppInfo();
            cachedAppInfo.packageName = context.getPackageName();

            PackageInfo pInfo = null;
            try {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Fallback when the package cannot be found, for example version 1.0.0 with code
                // 1; targetSdkVersion then keeps the device SDK.
                cachedAppInfo.versionName = "1.0.0";
                cachedAppInfo.versionCode = 1;
            }

            try {
                ApplicationInfo appInfo = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // metaData is null when the app declares no meta-data; the NullPointerException is
                // caught below and channel stays null.
                Object channelObj = appInfo.metaData.get("CHANNEL");
                if (channelObj != null) {
                    cachedAppInfo.channel = channelObj.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Real values overwrite the defaults only when the package lookup succeeded.
            if (pInfo != null) {
                cachedAppInfo.versionCode = pInfo.versionCode;
                cachedAppInfo.versionName = pInfo.versionName;
                cachedAppInfo.targetSdkVersion = context.getApplicationInfo().targetSdkVersion;
            }
        }
        return cachedAppInfo;
    }

    public static String getPackageName(Context context) {
        return getAppInfo(context).packageName;
    }

    public static int getTargetSdkVersion(Context context) {
        // A null context returns the device SDK without touching the cache; isAtLeastNougat relies
        // on this before init has stored appContext.
        if (context == null) {
            return Build.VERSION.SDK_INT;
        }
        return getAppInfo(context).targetSdkVersion;
    }

    public static int getVersionCode(Context context) {
        return getAppInfo(context).versionCode;
    }

    public static String getVersionName(Context context) {
        return getAppInfo(context).versionName;
    }

    public static String getBuildType() {
        // Checked in order, so a build with both the alpha and development flags reports alpha.
        if (DeviceFlags.isAlphaBuild) {
            return "alpha";
        } else if (DeviceFlags.isDevelopmentVersion) {
            return "development";
        } else if (DeviceFlags.isStableVersion) {
            return "stable";
        } else {
            return "unknown";
        }
    }

    public static String getCarrierName() {
        // Read once; both null and an empty property value become "unknown".
        if (carrier == null) {
            carrier = SystemUtil.getSystemProperty("ro.carrier.name", "unknown");
            if (carrier == null || carrier.length() == 0) {
                carrier = "unknown";
            }
        }
        return carrier;
    }

    public static String getDefaultBrowserPackage(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        String packageName = null;
        try {
            // A URL with no host still asks which app views http links; if nothing resolves, the
            // NullPointerException is caught and null is returned.
            packageName = context.getPackageManager().resolveActivity(i, PackageManager.MATCH_DEFAULT_ONLY)
                            .activityInfo
                            .packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packageName;
    }

    /**
     * serversStable chooses a numeric code over a text label for "stable": a development build
     * gives 2 when true and "dev" when false. A JSONException stops the remaining puts and returns
     * the object filled so far.
     */
    public static JSONObject buildDeviceInfoJson(Context context, boolean serversStable) {
        JSONObject json = new JSONObject();
        try {
            json.put("language", AppConstants.language);
            json.put("region", AppConstants.region);
            json.put("device", Build.DEVICE);
            json.put("model", Build.MODEL);
            json.put("product", Build.PRODUCT);
            json.put("version_release", Build.VERSION.RELEASE);
            json.put("version_incremental", Build.VERSION.INCREMENTAL);
            json.put("version_name", getVersionName(context));
            json.put("version_code", getVersionCode(context));
            json.put("package_name", getPackageName(context));
            json.put("channel", getChannel(context));
            json.put("isTablet", isTablet());
            json.put("platform", getPlatform());
            if (DeviceFlags.isAlphaBuild) {
                json.put("stable", serversStable ? 3 : "alpha");
            } else if (DeviceFlags.isDevelopmentVersion) {
                json.put("stable", serversStable ? 2 : "dev");
            } else if (DeviceFlags.isStableVersion) {
                json.put("stable", serversStable ? 1 : "stable");
            } else {
                // Neither flag set: 4 or "alpha1".
                json.put("stable", serversStable ? 4 : "alpha1");
            }
            // Screen size and density are sent as strings, not numbers.
            json.put("screen_width", String.valueOf(DensityUtils.getDisplayMetrics().widthPixels));
            json.put("screen_height", String.valueOf(DensityUtils.getDisplayMetrics().heightPixels));
            json.put("screen_density", String.valueOf(DensityUtils.getDisplayMetrics().densityDpi));
            // Reads the field, not getCarrierName, so the value is null unless init or
            // getCarrierName ran first; org.json drops a key whose value is null.
            json.put("carrier", carrier);
            if (context != null) {
                json.put("operator", NetworkUtil.getCarrierOperator(context));
            }
            json.put("nt", NetworkUtil.getNetworkType(context));
            json.put("snt", NetworkUtil.getActiveNetworkType(context));
        } catch (JSONException e) {
            LogUtil.e(TAG, e.toString());
        }
        return json;
    }

    public static boolean isHuawei() {
        String manufacturer = Build.MANUFACTURER;
        if ("huawei".equalsIgnoreCase(manufacturer)) {
            return true;
        }
        return false;
    }

    public static String getMiuiVersionName() {
        return SystemUtil.getSystemProperty("ro.miui.ui.version.name", "");
    }

    public static String getMiuiVersionIncremental() {
        return SystemUtil.getSystemProperty("ro.build.version.incremental", "");
    }

    /**
     * Computed once from isX86 and cached for the process.
     */
    public static String getPlatform() {
        if (platform == null) {
            platform = isX86() ? "X86" : "ARM";
        }
        return platform;
    }

    /**
     * appContext is replaced on every call, but carrier and app info are loaded only on the first;
     * app info is loaded then only when a context is given.
     */
    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        if (!initialized) {
            // Unlike getCarrierName, this overwrites the carrier even if it was already cached.
            carrier = SystemUtil.getSystemProperty("ro.carrier.name", "unknown");
            if (carrier == null || carrier.length() == 0) {
                carrier = "unknown";
            }
            if (context != null) {
                getAppInfo(context);
            }
            isTablet();
            initialized = true;
        }
    }

    public static boolean isAtLeastNougat() {
        // Both the device and the app's target SDK must be at least N (API 24); before init,
        // appContext is null and the target falls back to the device SDK.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getTargetSdkVersion(appContext) >= Build.VERSION_CODES.N;
    }

    /**
     * Always false, so the JSON's isTablet is always false.
     */
    public static boolean isTablet() {
        return false;
    }

    public static boolean isFeatureEnabled() {
        return CurrentPageHelper.isFeatureEnabled();
    }

    public static boolean isX86() {
        // A substring match, so both "x86" and "x86_64" count as X86.
        return Build.CPU_ABI != null && Build.CPU_ABI.contains("x86");
    }

    public static boolean isInternalBuild() {
        return DeviceFlags.isHongmiTwoX && DeviceFlags.enabled;
    }
}
