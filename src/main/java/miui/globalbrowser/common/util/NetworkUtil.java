/*
 * Asks the telephony and connectivity services for the SIM operator and the active network.
 * getActiveNetworkType and getActiveNetwork hold the null checks that hasNetwork and
 * getNetworkType build on. getNetworkType turns the network subtype into a class with
 * getNetworkClass and then into one of the labels "wifi", "2g", "3g" or "4g". Every method that
 * takes a Context accepts a null one, except getConnectivityManager.
 */
package miui.globalbrowser.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public final class NetworkUtil {
    private static final String LOGTAG;
    private static List<String> whileList;

    static {
        LOGTAG = NetworkUtil.class.getName();
        whileList = Arrays.asList(new String[]{"http://wap.cmread.com", "wap.cmread.com"});
    }

    private NetworkUtil() {
    }

    /**
     * Returns the two values from getSimOperatorGemini, called with 0 and 1, joined as
     * "first,second", with "unknown" standing for an empty one; for example "12345" and "" give
     * "12345,unknown".
     */
    public static String getCarrierOperator(Context context) {
        if(context == null) {
            return "unknown";
        } else {
            StringBuilder sb = new StringBuilder();
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService("phone");

            Object simOne;
            Object simTwo;
            try {
                // The method is looked up by reflection. If it is absent or either call fails, the
                // single getSimOperator value is returned instead, or "unknown" when that value is
                // empty.
                Method getSimOperatorGemini = TelephonyManager.class.getMethod("getSimOperatorGemini", new Class[]{Integer.TYPE});
                simOne = getSimOperatorGemini.invoke(telephonyManager, new Object[]{Integer.valueOf(0)});
                simTwo = getSimOperatorGemini.invoke(telephonyManager, new Object[]{Integer.valueOf(1)});
            } catch (Exception e) {
                if(LogUtil.enable()) {
                    LogUtil.e(LOGTAG, "get sim operator exception : " + e.toString());
                }

                String operator = telephonyManager.getSimOperator();
                return TextUtils.isEmpty(operator)?"unknown":operator;
            }

            if(TextUtils.isEmpty(simOne.toString())) {
                sb.append("unknown");
                sb.append(",");
            } else {
                sb.append(simOne.toString());
                sb.append(",");
            }

            if(TextUtils.isEmpty(simTwo.toString())) {
                sb.append("unknown");
            } else {
                sb.append(simTwo.toString());
            }

            return sb.toString();
        }
    }

    /**
     * -1 means no answer: a null context, no ConnectivityManager or no active network. hasNetwork
     * depends on this value.
     */
    public static int getActiveNetworkType(Context context) {
        if(context == null) {
            return -1;
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService("connectivity");
            if(connectivityManager == null) {
                return -1;
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                return networkInfo == null?-1:networkInfo.getType();
            }
        }
    }

    public static NetworkInfo getActiveNetwork(Context context) {
        if(context == null) {
            return null;
        } else {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService("connectivity");
            if(connectivityManager == null) {
                return null;
            } else {
                return connectivityManager.getActiveNetworkInfo();
            }
        }
    }

    public static boolean hasNetwork(Context context) {
        return getActiveNetworkType(context) != -1;
    }

    public static String getNetworkType(Context context) {
        NetworkInfo networkInfo = getActiveNetwork(context);
        // Having no active network is reported as "2g", the same as a slow mobile link.
        if(networkInfo == null) {
            return "2g";
        } else if(networkInfo.getType() != ConnectivityManager.TYPE_WIFI && networkInfo.getType() != ConnectivityManager.TYPE_WIMAX) {
            switch(getNetworkClass(networkInfo.getSubtype())) {
                case 1:
                    return "2g";
                case 2:
                    return "3g";
                case 3:
                    return "4g";
                default:
                    return "2g";
            }
        } else {
            return "wifi";
        }
    }

    public static boolean is2GNetwork(Context context) {
        // getNetworkType returns only non-empty labels, so the result is true exactly when the
        // label is "2g", and that includes having no network.
        return TextUtils.isEmpty(getNetworkType(context))?true:"2g".equals(getNetworkType(context));
    }

    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager)context.getApplicationContext().getSystemService("connectivity");
    }

    /**
     * Groups TelephonyManager network types into 1, 2 or 3, which getNetworkType reads as 2g, 3g
     * and 4g. Any other value, 19 included, gives 0.
     */
    public static int getNetworkClass(int networkType) {
        switch(networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return 3;
            case 19:
            default:
                return 0;
        }
    }
}
