package miui.globalbrowser.common_business.transaction.runtime;

/**
 * Makes a service the first time ServiceManager is asked for it.
 */
public interface ServiceCreator<T> {
    T create();
}
