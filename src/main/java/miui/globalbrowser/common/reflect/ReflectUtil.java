/*
 * Wraps java.lang.reflect lookups and calls. getField and getMethod stop at the first class in the
 * superclass chain that declares the member, so a subclass member hides a superclass member of the
 * same name. getAllFields collects from every class instead of stopping. findClass and findMethod
 * run over the same lookups as forName and getMethod, turning the not-found exception into null.
 */
package miui.globalbrowser.common.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helper for hidden platform and MIUI APIs. Fields and methods are looked up among the
 * declared members of a class and then of its superclasses, so non-public and inherited members
 * are both found. Nothing here calls setAccessible: a caller that reads or writes a non-public
 * member does that itself. The find* methods return null when nothing is found; the others throw.
 */
public class ReflectUtil {

    /**
     * Returns null when the class does not exist.
     */
    public static Class<?> findClass(String className) {
        try {
            // Class.forName initialises the class and uses ReflectUtil's own class loader. Only
            // ClassNotFoundException becomes null, so an error thrown by a static initialiser
            // still propagates.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static Class<?> forName(String className) throws ClassNotFoundException {
        return Class.forName(className);
    }

    /**
     * The field declared on cls or, failing that, on the nearest superclass that declares it.
     */
    public static Field getField(Class<?> cls, String fieldName) throws NoSuchFieldException {
        // The walk ends after Object, whose superclass is null. Interfaces are not searched, so a
        // constant declared only on an interface is not found here.
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                // Try the superclass.
            }
        }
        // The exception names only the field, not the class that was searched.
        throw new NoSuchFieldException(fieldName);
    }

    public static Field getFieldByClassName(String className, String fieldName)
            throws ClassNotFoundException, NoSuchFieldException {
        return getField(forName(className), fieldName);
    }

    /**
     * Every field declared on cls and on its superclasses, those of cls first.
     */
    public static List<Field> getAllFields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            // Static, private and synthetic fields are all included. A field hidden by a subclass
            // field of the same name appears once per declaring class, so names can repeat in the
            // list.
            for (Field field : c.getDeclaredFields()) {
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * The method declared on cls or, failing that, on the nearest superclass that declares it,
     * whatever its visibility.
     */
    public static Method getMethod(Class<?> cls, String methodName, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                // Parameter types must match the declaration exactly: Integer.class does not match
                // an int parameter, and a subtype does not match its supertype. Default methods
                // declared on interfaces are not searched.
                return c.getDeclaredMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                // Try the superclass.
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    /**
     * Like getMethod, but returns null when no such method exists.
     */
    public static Method findMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
        try {
            return getMethod(cls, methodName, parameterTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * A public method of cls, its superclasses or its interfaces (Class.getMethod).
     */
    public static Method lookupMethod(Class<?> cls, String methodName, Class<?>... parameterTypes)
            throws NoSuchMethodException {
        // Unlike getMethod, this finds only public methods, but it does include those declared on
        // interfaces.
        return cls.getMethod(methodName, parameterTypes);
    }

    /**
     * receiver is null for a static method. Whatever the method throws comes out wrapped in an
     * InvocationTargetException.
     */
    public static Object invoke(Method method, Object receiver, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        // Arguments of the wrong number or types throw IllegalArgumentException, which is
        // unchecked and not in the throws clause.
        return method.invoke(receiver, args);
    }

    /**
     * invoke with the result cast to the type the caller assigns it to.
     */
    @SuppressWarnings("unchecked")
    public static <T> T invokeMethod(Method method, Object receiver, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        // Because of erasure the cast is unchecked here: a wrong T shows up as a
        // ClassCastException at the caller's assignment, not inside this method. Primitive results
        // come back boxed.
        return (T) method.invoke(receiver, args);
    }
}
