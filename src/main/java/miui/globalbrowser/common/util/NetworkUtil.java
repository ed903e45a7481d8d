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
     * Null context gives "unknown". If the per-slot method exists, the result is "first,second",
     * with "unknown" for each empty slot.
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
                Method getSimOperatorGemini = TelephonyManager.class.getMethod("getSimOperatorGemini", new Class[]{Integer.TYPE});
                simOne = getSimOperatorGemini.invoke(telephonyManager, new Object[]{Integer.valueOf(0)});
                simTwo = getSimOperatorGemini.invoke(telephonyManager, new Object[]{Integer.valueOf(1)});
            } catch (Exception e) {
                if(LogUtil.enable()) {
                    LogUtil.e(LOGTAG, "get sim operator exception : " + e.toString());
                }

                // Without that method, only one operator is returned, with no comma, or "unknown"
                // when it is empty.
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
     * -1 means no context, no ConnectivityManager, or no active network. hasNetwork relies on this
     * value.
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
        // No active network is reported as "2g", so callers treat being offline like the slowest
        // link.
        if(networkInfo == null) {
            return "2g";
        } else if(networkInfo.getType() != 1 && networkInfo.getType() != 6) {
            switch(getNetworkClass(networkInfo.getSubtype())) {
                case 1:
                    return "2g";
                case 2:
                    return "3g";
                case 3:
                    return "4g";
                // Class 0, which covers unlisted subtypes, also falls back to "2g".
                default:
                    return "2g";
            }
        } else {
            return "wifi";
        }
    }

    /**
     * This is true while offline too, because getNetworkType returns "2g" when there is no
     * network.
     */
    public static boolean is2GNetwork(Context context) {
        return TextUtils.isEmpty(getNetworkType(context))?true:"2g".equals(getNetworkType(context));
    }

    /**
     * Unlike the methods above, this has no null check, so context must be non-null.
     */
    public static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager)context.getApplicationContext().getSystemService("connectivity");
    }

    /**
     * Classes 1, 2 and 3 become "2g", "3g" and "4g" in getNetworkType. Subtype 19 and every
     * unlisted code give 0.
     */
    public static int getNetworkClass(int networkType) {
        switch(networkType) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
            case 16:
                return 1;
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
            case 17:
                return 2;
            case 13:
            case 18:
                return 3;
            case 19:
            default:
                return 0;
        }
    }
}
