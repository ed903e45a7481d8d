/*
 * Reads storage volumes and their paths through reflection on StorageManager and StorageVolume.
 * The getVolumeList lookup is done once when the class loads. Every failure is printed and turned
 * into a null array or an empty path rather than being thrown.
 */
package com.miui.org.chromium.chrome.browser.util;

import android.content.Context;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.lang.reflect.Method;

import miui.globalbrowser.common.reflect.ReflectUtil;

/**
 * Provide method to get storage volume
 */
public class StorageUtil {

    /**
     * Stays null if the lookup fails, and then every getStorageVolumes call fails inside its try
     * and returns null.
     */
    private static Method GET_VOLUME_LIST;
    static {
        try {
            GET_VOLUME_LIST = ReflectUtil.getMethod(StorageManager.class,
                    "getVolumeList");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static StorageVolume[] getStorageVolumes(Context context) {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume[] volumesArr = null;
        try {
            volumesArr = ReflectUtil.invokeMethod(GET_VOLUME_LIST, storageManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return volumesArr;
    }

    /**
     * Looks up getPath on the volume's runtime class on each call; returns "" if the lookup or the
     * call fails.
     */
    public static String getVolumePath(StorageVolume volume) {
        String result = "";
        try {
            Class extVolumeClazz = volume.getClass();
            Method method = ReflectUtil.getMethod(extVolumeClazz, "getPath");
            result = ReflectUtil.invokeMethod(method, volume);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
