/*
 * Hands PreloadedView the quick-link item layout to preload against a fresh RelativeLayout parent,
 * and later removes that layout's cache; both calls key on the same layout id.
 */
package miui.globalbrowser.homepage;

import android.content.Context;
import android.widget.RelativeLayout;

import miui.globalbrowser.common.util.PreloadedView;

public class HomeAsyncLayoutInflater {

    public static void asyncInflate(Context context) {
        PreloadedView.preload(context, R.layout.miui_quicklink_item,
                new RelativeLayout(context), 16);
    }

    public static void clearAsyncInflate() {
        PreloadedView.removeCache(R.layout.miui_quicklink_item);
    }

}
