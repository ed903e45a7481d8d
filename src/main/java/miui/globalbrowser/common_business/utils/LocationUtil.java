package miui.globalbrowser.common_business.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The device's last known coarse location, for the parameters of server requests. Nothing is
 * asked of the location providers: without the location permission, or without a last known
 * fix, the map is empty.
 */
public class LocationUtil {
    private static volatile LocationUtil sInstance;

    private final Context mContext;

    private LocationUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    public static LocationUtil getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LocationUtil.class) {
                if (sInstance == null) {
                    sInstance = new LocationUtil(context);
                }
            }
        }
        return sInstance;
    }

    public Map<String, String> createLocationInfo() {
        Map<String, String> info = new HashMap<>();
        Location location = getLastKnownLocation();
        if (location != null) {
            info.put("latitude", String.valueOf(location.getLatitude()));
            info.put("longitude", String.valueOf(location.getLongitude()));
        }
        return info;
    }

    private Location getLastKnownLocation() {
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            return location != null ? location : manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (Exception e) {
            return null;
        }
    }
}
