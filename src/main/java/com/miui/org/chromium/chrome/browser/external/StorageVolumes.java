/*
 * Lists storage volumes and their paths by calling StorageManager.getVolumeList and
 * StorageVolume.getPath through ReflectUtil reflection.
 */
package com.miui.org.chromium.chrome.browser.external;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.lang.reflect.Method;

import miui.globalbrowser.common.reflect.ReflectUtil;

public class StorageVolumes {
    private static Method volumeListMethod;

    static {
        // The getVolumeList lookup runs once, at class load, and a failure only prints the stack
        // trace.
        try {
            volumeListMethod = ReflectUtil.getMethod(StorageManager.class, "getVolumeList");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static StorageVolume[] getStorageVolumes(Context context) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] volumes = null;
        try {
            // If the reflective call throws, volumes stays null and null is returned.
            volumes = (StorageVolume[]) ReflectUtil.invokeMethod(volumeListMethod, sm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return volumes;
    }

    public static String getVolumePath(StorageVolume volume) {
        String path = "";
        try {
            // getPath is looked up on the volume's runtime class on every call, and "" is returned
            // if either the lookup or the call throws.
            Method getPathMethod = ReflectUtil.getMethod(volume.getClass(), "getPath");
            path = (String) ReflectUtil.invokeMethod(getPathMethod, volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }
}
