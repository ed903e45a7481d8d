package miui.globalbrowser.homepage;

import android.content.Context;

import miui.globalbrowser.homepage.provider.QuickLinksDataProvider;

/**
 * Start-up of the home page module, run once by the application.
 */
public class HomepageModule {
    /**
     * Creates the quick-links data holder, which also starts listening for server data updates,
     * and loads the grid on the IO thread: from the database, or from the bundled default sites
     * at first start.
     */
    public static void init(Context context) {
        QuickLinksDataProvider.getInstance(context).refresh(false);
    }
}
