/*
 * Builds feed row holders by view type and sizes the recycled-view pool for each type.
 * `createViewHolder` inflates a layout without attaching it. `registerTypes` and `registerType`
 * set how many spare holders the pool keeps, using the tiers from `getSpanSizeForType`. Both
 * registration paths record what they did in static state, so repeat calls are skipped for the
 * whole process.
 */
package miui.globalbrowser.news.viewholder;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import miui.globalbrowser.news.R;
import miui.globalbrowser.news.model.feed.ListItem;

public class ViewHolderFactory {
    /**
     * View types already sized by `registerType`. It is static, so it spans every pool in the
     * process.
     */
    private static SparseBooleanArray registeredTypes;
    /**
     * Set once `registerTypes` has run and never cleared.
     */
    private static boolean initialized = false;

    static {
        registeredTypes = new SparseBooleanArray();
    }

    public static FlowViewHolder createViewHolder(ViewGroup parent, int viewType, LayoutInflater layoutInflater, boolean cardStyle) {
        FlowViewHolder viewHolder;
        switch (viewType) {
            // Only YOUTUBE_VIDEO has its own holder. Every other view type gets an empty
            // placeholder row.
            case ListItem.ItemType.YOUTUBE_VIDEO:
                viewHolder = new YoutubeFeedViewHolder(
                    inflate(layoutInflater, R.layout.news_flow_item_layout_youtube_feed, parent)
                );
                break;
            default:
                viewHolder = new EmptyViewHolder(inflate(layoutInflater, R.layout.news_flow_item_layout_empty, parent));
        }
        return viewHolder;
    }

    /**
     * `attachToRoot` is false because RecyclerView attaches item views itself. The parent still
     * supplies the layout params.
     */
    private static View inflate(LayoutInflater layoutInflater, int layoutId, ViewGroup viewGroup) {
        return layoutInflater.inflate(layoutId, viewGroup, false);
    }


    /**
     * Sizes two fixed view types once per process. A later call with a different pool does
     * nothing.
     */
    public static void registerTypes(RecyclerView.RecycledViewPool viewPool) {
        if (initialized) {
            return;
        }

        viewPool.setMaxRecycledViews(
            1365,
            getSpanSizeForType(1365)
        );

        viewPool.setMaxRecycledViews(
            546,
            getSpanSizeForType(546)
        );

        initialized = true;
    }

    /**
     * A type that was seen before is skipped, even when `viewPool` is a different pool from the
     * first call.
     */
    public static void registerType(RecyclerView.RecycledViewPool viewPool, int viewType) {
        if (registeredTypes.get(viewType, false)) {
            return;
        }

        registeredTypes.put(viewType, true);
        viewPool.setMaxRecycledViews(viewType, getSpanSizeForType(viewType));
    }


    /**
     * Gives 10 for large-pool types, 3 for medium-pool types, and 0 otherwise, which keeps no
     * spare holders of that type. When a type matches both tiers, the large check wins.
     */
    private static int getSpanSizeForType(int viewType) {
        int spanSize = 0;
        if (ListItem.ItemType.needsLargePool(viewType)) {
            spanSize = 10;
        } else if (ListItem.ItemType.needsMediumPool(viewType)) {
            spanSize = 3;
        }
        return spanSize;
    }
}
