/*
 * Creates the home container as a HomeController for the activity and host callback.
 */
package miui.globalbrowser.homepage;

import android.app.Activity;

public class HomeContainerFactory {
    public static HomeContainer createContainer(Activity activity, HomeCallback callback) {
        return new HomeController(activity, callback);
    }
}
