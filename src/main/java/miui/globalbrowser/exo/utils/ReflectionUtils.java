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

    /**
     * Calls a method of obj by name, searching obj's class and then its superclasses, so private
     * and inherited methods are found. Methods found are cached by class, name and parameter
     * types. Any failure returns null, the same result as a method that returned null.
     */
    public static Object invokeMethod(Object obj, String methodName, Class[] parameterTypes, Object[] args) {
        if (obj == null) {
            return null;
        }
        try {
            Method method = findMethod(obj.getClass(), methodName, parameterTypes);
            if (method == null) {
                return null;
            }
            return method.invoke(obj, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a field of obj by name, searching obj's class and then its superclasses. Any failure
     * returns null, the same result as a field that held null.
     */
    public static Object getField(Object obj, String fieldName) {
        if (obj == null) {
            return null;
        }
        for (Class<?> cls = obj.getClass(); cls != null; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(obj);
            } catch (NoSuchFieldException e) {
                // Not declared here; try the superclass.
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    private static Method findMethod(Class<?> cls, String methodName, Class[] parameterTypes) {
        StringBuilder key = new StringBuilder(cls.getName()).append('#').append(methodName);
        if (parameterTypes != null) {
            for (Class type : parameterTypes) {
                key.append(',').append(type.getName());
            }
        }
        String cacheKey = key.toString();
        synchronized (mCacheMethod) {
            Method cached = mCacheMethod.get(cacheKey);
            if (cached != null) {
                return cached;
            }
        }
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(methodName, parameterTypes);
                method.setAccessible(true);
                synchronized (mCacheMethod) {
                    mCacheMethod.put(cacheKey, method);
                }
                return method;
            } catch (NoSuchMethodException e) {
                // Not declared here; try the superclass.
            }
        }
        return null;
    }
}
