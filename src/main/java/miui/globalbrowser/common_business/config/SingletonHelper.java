/*
 * Lazily created singleton using double-checked locking on the class. getInstance returns the one
 * shared instance and getSelf returns the receiver.
 */
package miui.globalbrowser.common_business.config;

public class SingletonHelper {

    public static void warmUp() {
        if (sInstance == null) {
        }
    }

    /**
     * volatile so a thread passing the unlocked null check sees a fully constructed instance.
     */
    private static volatile SingletonHelper sInstance;

    private SingletonHelper() {
    }

    public static SingletonHelper getInstance() {
        if (sInstance == null) {
            synchronized (SingletonHelper.class) {
                if (sInstance == null) {
                    sInstance = new SingletonHelper();
                }
            }
        }
        return sInstance;
    }

    public SingletonHelper getSelf() {
        return this;
    }
}
