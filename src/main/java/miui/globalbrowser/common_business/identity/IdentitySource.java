package miui.globalbrowser.common_business.identity;

/**
 * Shared contract of the identity providers: callbacks go through postToMain to the UI thread, and
 * get() returns the last stored id, which starts as an empty string in every provider shown.
 */
public interface IdentitySource {

    /**
     * check current identity enable
     *
     * @return true enable
     * false disabled
     */
    boolean isEnabled();

    /**
     * fetch the identity async
     *
     * @param succ a runnable will be calling in ui thread when fetch succ
     * @param fail a runnable will be calling in ui thread when fetch fail
     */
    void fetch(Runnable succ, Runnable fail);

    /**
     * get the fetch id
     *
     * @return id
     */
    String get();

    boolean isPersistent();

    /**
     * reset clear
     *
     * @param succ a runnable will be calling in ui thread when reset succ
     * @param fail a runnable will be calling in ui thread when reset fail
     */
    void reset(Runnable succ, Runnable fail);

    /**
     * reset clear and refetch the identity async
     *
     * @param succ a runnable will be calling in ui thread when fetch succ
     * @param fail a runnable will be calling in ui thread when fetch fail
     */
    void resetAndFetch(Runnable succ, Runnable fail);

    /**
     * post a runnable to ui thread
     *
     * @param r runnable
     */
    void postToMain(Runnable r);
}
