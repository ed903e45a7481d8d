/*
 * Wraps an object in a dynamic proxy that implements every interface of its class and holds the
 * object only through a weak reference. createProxy gathers the interfaces with getAllInterfaces,
 * which walks the superclass chain and each interface's super-interfaces through
 * collectInterfaces, and then routes every call through WeakInvocationHandler. Once the target has
 * been garbage collected, calls no longer reach it and instead return getDefaultValue for the
 * method's return type. When the class has no interfaces, or proxy creation throws, the caller
 * gets the original object back unwrapped.
 */
package miui.globalbrowser.common_business.intent;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

public final class ProxyUtils {

    /**
     * The handler keeps only a weak reference, so the proxy itself never keeps the target alive.
     */
    private static class WeakInvocationHandler<T> implements InvocationHandler {
        private WeakReference<T> ref;

        WeakInvocationHandler(T impl) {
            this.ref = new WeakReference<>(impl);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            T impl = this.ref.get();
            if (impl == null) {
                // The target is gone, so the call returns a zero-like value instead of failing.
                return getDefaultValue(method);
            }
            // Exceptions thrown by the target arrive wrapped by reflection and are unwrapped
            // here.
            try {
                return method.invoke(impl, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    /**
     * Boxed and primitive forms map to the same neutral value: false for booleans and a zero of
     * the matching width for numbers and char. Void and every other reference type fall through to
     * null. For example, a method returning long yields 0L, and one returning String yields null.
     */
    public static Object getDefaultValue(Method method) {
        Class<?> methodReturnType = method.getReturnType();
        if (methodReturnType == null) {
            return null;
        }
        if (methodReturnType == Boolean.TYPE || methodReturnType == Boolean.class) {
            return Boolean.FALSE;
        }
        if (methodReturnType == Byte.TYPE || methodReturnType == Byte.class) {
            return (byte) 0;
        }
        if (methodReturnType == Character.TYPE || methodReturnType == Character.class) {
            return (char) 0;
        }
        if (methodReturnType == Short.TYPE || methodReturnType == Short.class) {
            return (short) 0;
        }
        if (methodReturnType == Integer.TYPE || methodReturnType == Integer.class) {
            return 0;
        }
        if (methodReturnType == Long.TYPE || methodReturnType == Long.class) {
            return 0L;
        }
        if (methodReturnType == Float.TYPE || methodReturnType == Float.class) {
            return 0.0f;
        }
        if (methodReturnType == Double.TYPE || methodReturnType == Double.class) {
            return 0.0d;
        }
        return null;
    }

    /**
     * Walks the class hierarchy and adds every interface, including inherited ones, to the set.
     */
    public static void collectInterfaces(Class<?> cls, Set<Class<?>> interfaces) {
        // The loop stops at Object. For an interface, getSuperclass is null, so the recursive call
        // visits only that interface. Because add returns false for an interface already in the
        // set, an interface reached along two paths is expanded only once.
        for (; cls != null && cls != Object.class; cls = cls.getSuperclass()) {
            Class<?>[] direct = cls.getInterfaces();
            if (direct != null && direct.length > 0) {
                for (Class<?> iface : direct) {
                    if (interfaces.add(iface)) {
                        collectInterfaces(iface, interfaces);
                    }
                }
            }
        }
    }

    public static Class<?>[] getAllInterfaces(Class<?> cls) {
        if (cls == null) {
            // Returns an empty array rather than null, so createProxy's length check covers a null
            // class as well.
            return new Class[0];
        }
        Set<Class<?>> interfaces = new HashSet<>();
        collectInterfaces(cls, interfaces);
        return interfaces.toArray(new Class[0]);
    }

    public static <T> T createProxy(T impl) {
        if (impl == null) {
            return null;
        }
        try {
            Class<?> cls = impl.getClass();
            Class<?>[] interfaces = getAllInterfaces(cls);
            // Proxy needs at least one interface. An object without any is returned as is.
            if (interfaces == null || interfaces.length <= 0) {
                return impl;
            }
            // The proxy class is defined in the target class's loader, and every collected
            // interface must be visible to that loader.
            return (T) Proxy.newProxyInstance(cls.getClassLoader(), interfaces, new WeakInvocationHandler<>(impl));
        } catch (Throwable ignore) {
            return impl;
        }
    }
}
