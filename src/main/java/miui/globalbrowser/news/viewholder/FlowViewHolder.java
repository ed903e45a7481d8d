/*
 * Base holder for rows in the news feed list. Each `bind` call stores the night-mode flag, and
 * subclasses read that flag when they choose colours and when they ask `createColorFilter` for the
 * darkening filter. The other hooks do nothing here, and subclasses may override them.
 */
package miui.globalbrowser.news.viewholder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;

import androidx.annotation.ColorRes;

import com.chad.library.adapter.base.BaseViewHolder;

import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.news.ColorMatrices;
import miui.globalbrowser.news.model.feed.ListItem;

public class FlowViewHolder extends BaseViewHolder {
    protected boolean nightMode = false;

    FlowViewHolder(View view) {
        super(view);
        DensityUtils.dpToPx(2.0f);
    }

    public void onDestroy() {
    }

    /**
     * Subclasses call this first, so `nightMode` is set before they pick any colour.
     */
    public void bind(ListItem item, boolean nightMode) {
        this.nightMode = nightMode;
    }

    public int getColor(@ColorRes int color) {
        return itemView.getContext().getResources().getColor(color);
    }

    /**
     * Returns null in day mode. Passing null to `setColorFilter` removes any filter left on a
     * recycled image view.
     */
    ColorFilter createColorFilter() {
        return nightMode ? new ColorMatrixColorFilter(new ColorMatrix(ColorMatrices.DARKEN_MATRIX)) : null;
    }

    Context getContext() {
        return itemView.getContext();
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
