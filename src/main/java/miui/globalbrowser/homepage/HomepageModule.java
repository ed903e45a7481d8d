/*
 * The application calls init once at start-up, and its only work is to get the quick-links
 * provider singleton so that it exists before the grid is first loaded.
 */
package miui.globalbrowser.homepage;

import android.content.Context;

import miui.globalbrowser.homepage.provider.QuickLinksDataProvider;

/**
 * Start-up of the home page module, run once by the application.
 */
public class HomepageModule {
    /**
     * Creates the quick-links data holder, which also starts listening for server data updates.
     * The application loads the grid once its settings are open.
     */
    public static void init(Context context) {
        QuickLinksDataProvider.getInstance(context);
    }
}
