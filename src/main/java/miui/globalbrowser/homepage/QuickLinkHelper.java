package miui.globalbrowser.homepage;

import android.content.Context;
import android.widget.RelativeLayout;

import miui.globalbrowser.common.util.PreloadedView;

public class QuickLinkHelper {
    /**
     * Preloads the quick link item layout with a count of 16. clearPreloadedQuickLinkItems drops
     * that cache.
     */
    public static void preloadQuickLinkItems(Context context) {
        PreloadedView.preload(context, R.layout.miui_quicklink_item, new RelativeLayout(context), 16);
    }

    public static void clearPreloadedQuickLinkItems() {
        PreloadedView.removeCache(R.layout.miui_quicklink_item);
    }
}
