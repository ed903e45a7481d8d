package miui.globalbrowser.exo.utils;

import android.util.ArrayMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectionUtils {
    private static final ArrayMap<String, Method> mCacheMethod = new ArrayMap();

    public ReflectionUtils() {
    }

    /**
     * Swaps a field declared directly on cls and returns its old value. Any failure returns null,
     * the same result as a field that held null.
     */
    public static Object hookReplace(Class cls, Object obj, String fieldName, Object targetObj) {
        try {
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object oldValue = field.get(obj);
            field.set(obj, targetObj);
            return oldValue;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
