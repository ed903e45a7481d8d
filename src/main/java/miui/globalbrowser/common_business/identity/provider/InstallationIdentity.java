/*
 * Provides the Firebase Installations id through a singleton, reported as not persistent. fetch
 * gets the id asynchronously and reset deletes the installation. Each posts its outcome to the UI
 * thread: the cached id is set or cleared before the success callback runs, or the fail callback
 * is posted instead.
 */
package miui.globalbrowser.common_business.identity.provider;

import com.google.firebase.installations.FirebaseInstallations;

import miui.globalbrowser.common_business.identity.Identity;
import miui.globalbrowser.common_business.identity.IdentityHelper;
import miui.globalbrowser.common_business.identity.IdentitySource;

public class InstallationIdentity implements IdentitySource, Identity {
    public static final InstallationIdentity INSTANCE = new InstallationIdentity();
    /**
     * Empty until a fetch succeeds, and empty again after a successful reset.
     */
    private String installationId = "";

    private InstallationIdentity() {
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void fetch(Runnable succ, Runnable fail) {
        FirebaseInstallations.getInstance()
                .getId()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {

                        postToMain(() -> {
                            String id = task.getResult();
                            installationId = id;

                            if (succ != null) {
                                succ.run();
                            }
                        });

                    } else {

                        // Posted through IdentityHelper, which drops a null fail runnable.
                        postToMain(fail);
                    }

                });
    }

    @Override
    public String get() {
        return installationId;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public void reset(Runnable succ, Runnable fail) {
        FirebaseInstallations.getInstance()
                .delete()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        postToMain(() -> {
                            installationId = "";
                            if (succ != null) {
                                succ.run();
                            }
                        });

                    } else {

                        postToMain(fail);

                    }

                });
    }

    /**
     * The body is empty, so Identity.runApproveAction, which calls this, does nothing for this
     * provider, and neither callback runs.
     */
    @Override
    public void resetAndFetch(Runnable succ, Runnable fail) {
        // no-op for installation ids
    }

    @Override
    public void postToMain(Runnable r) {
        IdentityHelper.postToMain(this, r);
    }
}
