/*
 * Keeps a process-wide registry of observers, keyed by the interface's class name, and fans out
 * calls to them. Callers add objects with register and obtain a dispatcher from
 * getCallBackInterface. Calling any method on that dispatcher copies the live observers via
 * getObserverList and invokes the same method on each. Observers are held by weak references, so
 * registration does not keep them alive, and cleared references are pruned whenever a list is read
 * or an unregister runs. All access to the shared map is serialized on the map itself.
 */
package miui.globalbrowser.common_business.transaction.runtime;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public final class ObserverManager {
    /**
     * Maps an interface name to its registered observers in registration order; entries may be
     * cleared references awaiting pruning.
     */
    private final static HashMap<String, LinkedList<WeakReference<?>>> sObservers = new HashMap<>();

    public static <T> List<T> getObserverList(Class<T> interfaceClass) {
        synchronized (sObservers) {
            final String key = interfaceClass.getName();
            final List<WeakReference<?>> observersWR = sObservers.get(key);
            final List<T> observers = new LinkedList<>();
            if (observersWR == null || observersWR.isEmpty()) {
                sObservers.remove(key);
                return observers;
            }
            final Iterator<WeakReference<?>> iterator = observersWR.iterator();// get all
            while (iterator.hasNext()) {
                final WeakReference<?> ref = iterator.next();
                final Object callback = ref.get();
                if (callback != null) {
                    //noinspection unchecked
                    observers.add(((T) callback));
                } else {
                    // Observers that have been garbage collected are removed from the registry
                    // here, not only skipped.
                    iterator.remove();
                }
            }
            // Returns a fresh list, so the caller can iterate it outside the lock while observers
            // register or unregister without concurrent-modification errors.
            return observers;
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getCallBackInterface(final Class<T> interfaceClass) {
        final InvocationHandler handler = new InvocationHandler() {
            @SuppressWarnings("SuspiciousInvocationHandlerImplementation")
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                // A new snapshot is taken on every call, so observers registered after the proxy
                // was created are still reached.
                final List<T> list = ObserverManager.getObserverList(interfaceClass);
                if (list != null) {
                    for (T l : list) {
                        // Each observer gets the same arguments in registration order; an
                        // exception thrown by one observer escapes here, and the remaining
                        // observers are not called.
                        method.invoke(l, args);// 调用所有的观察者方法
                    }
                }
                // The observers' return values are discarded; the proxy returns zero, false or
                // null for the method's return type, e.g. false for isEmptySearchState.
                return getDefaultReturn(method);
            }
        };
        return (T) Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[]{interfaceClass}, handler);
    }

    private static Object getDefaultReturn(Method method) {
        final Class<?> type = method.getReturnType();
        if (type == null) {
            return null;
        }
        if (type == boolean.class || type == Boolean.class) {
            return false;
        } else if (type == byte.class || type == Byte.class) {
            return (byte) 0;
        } else if (type == char.class || type == Character.class) {
            return (char) 0;
        } else if (type == short.class || type == Short.class) {
            return (short) 0;
        } else if (type == int.class || type == Integer.class) {
            return 0;
        } else if (type == long.class || type == Long.class) {
            return 0L;
        } else if (type == float.class || type == Float.class) {
            return 0f;
        } else if (type == double.class || type == Double.class) {
            return 0.0d;
        }
        return null;
    }

    public static <T, K extends T> void register(Class<T> interfaceClass, K callback) {
        synchronized (sObservers) {
            final String key = interfaceClass.getName();
            LinkedList<WeakReference<?>> list = sObservers.get(key);
            if (list == null) {
                list = new LinkedList<>();
                sObservers.put(key, list);
            }
            // There is no duplicate check: registering the same object twice stores two
            // references, so it is notified twice per call.
            list.add(new WeakReference<Object>(callback));
        }
    }

    public static <T, K extends T> void unregister(Class<T> interfaceClass, K callback) {
        synchronized (sObservers) {
            final String key = interfaceClass.getName();
            LinkedList<WeakReference<?>> list = sObservers.get(key);
            if (list == null || list.isEmpty()) {
                sObservers.remove(key);
                return;
            }
            final Iterator<WeakReference<?>> iterator = list.iterator();
            while (iterator.hasNext()) {
                final WeakReference<?> ref = iterator.next();
                // Removes every entry that points to callback, plus any already cleared reference;
                // live entries for other objects are kept.
                if (ref.get() != null && ref.get() != callback) {
                    continue;
                }
                iterator.remove();
            }
            if (list.isEmpty()) {
                sObservers.remove(key);
            }
        }
    }

    public static void unregister(Object callback) {
        synchronized (sObservers) {
            // Scans every interface's list, removing the callback wherever it was registered,
            // along with cleared references.
            final Collection<LinkedList<WeakReference<?>>> allList = sObservers.values();
            for (LinkedList<WeakReference<?>> list : allList) {
                if (list == null) {
                    return;
                }
                final Iterator<WeakReference<?>> iterator = list.iterator();
                while (iterator.hasNext()) {
                    final WeakReference<?> ref = iterator.next();
                    if (ref.get() != null && ref.get() != callback) {
                        continue;
                    }
                    iterator.remove();
                }
            }
        }
    }
}
