package miui.globalbrowser.common_business.transaction.runtime;

import java.util.concurrent.ConcurrentHashMap;

/** This is the holder for service factory: If you want to implement a module, please register your
 * implementation class to here first, so your module will provide service when application starts;
 * */
public final class ServiceManager {
    private final static ConcurrentHashMap<String, Object> sServices
            = new ConcurrentHashMap<>();
    private final static ConcurrentHashMap<String, ServiceCreator<?>> sServiceCreators
            = new ConcurrentHashMap<>();

    /**
     * 使用Service时，可以通过ServiceManager.getService来获取
     */

    public static <T> T getService(Class<T> service){
        return getService(service.getName());
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(String name){
        // Lock-free fast path for services already created; the lock below only guards lazy
        // creation, so a creator runs at most once per name and is then dropped.
        Object object = sServices.get(name);
        if (object == null) {
            synchronized (sServices) {
                object = sServices.get(name);
                if (object == null) {
                    final ServiceCreator<?> creator = sServiceCreators.get(name);
                    if (creator != null) {
                        object = creator.create();
                        sServices.put(name, object);
                        sServiceCreators.remove(name);// remove
                    }
                }
            }
        }
        // null for an unknown name. The unchecked cast cannot fail here, so a wrong type surfaces
        // at the caller.
        return ((T) object);
    }

    /** Register your implementation of service to ServiceManager */
    public static <T> void registerService(Class<T> serverClass, T service){
        registerService(serverClass.getName(), service);
    }

    public static <T> void registerService(String name, T service){
        // Replaces any earlier instance under the same name. ConcurrentHashMap rejects null, so
        // service must not be null.
        sServices.put(name, service);
    }

    public static <T> void unregisterService(Class<T> serverClass) {
        unregisterService(serverClass.getName());
    }

    public static <T> void unregisterService(String name) {
        // Also drops a pending creator, so the name yields null until it is registered again.
        sServices.remove(name);
        sServiceCreators.remove(name);
    }
}
