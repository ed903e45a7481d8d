/*
 * Routes a URL from home page code to the host. openUrl does nothing when the controller, or its
 * callback, is null.
 */
package miui.globalbrowser.homepage;

public class HomeNavigator {
    private static HomeCallback getHomeCallback(HomeController controller) {
        if (controller == null) {
            return null;
        }
        return controller.getCallback();
    }

    public static void openUrl(HomeController controller, String url) {
        HomeCallback callback = getHomeCallback(controller);
        if (callback == null) {
            return;
        }
        callback.onUrlSelected(url);
    }
}
