package miui.globalbrowser.common_business.identity;

/**
 * Every provider implements both types; this one adds the approve action that the privacy requests run.
 */
public interface Identity extends IdentitySource {

    /**
     * The identity's action once the server has taken it (Reset statistics ID): reset, clear and refetch it.
     *
     * @param succ a runnable will be calling in ui thread when fetch succ
     * @param fail a runnable will be calling in ui thread when fetch fail
     */
    default void runApproveAction(Runnable succ, Runnable fail) {
        resetAndFetch(succ, fail);
    }
}
