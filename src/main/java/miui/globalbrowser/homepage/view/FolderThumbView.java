/*
 * Draws a four-cell preview of a folder tile from the first four sites in a list. bindSites loads
 * each cell's icon only when its URL differs from the one last bound to that cell, and clears
 * cells with no matching site. setNightMode swaps the background and darkens or restores all four
 * icons.
 */
package miui.globalbrowser.homepage.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.homepage.R;
import miui.globalbrowser.homepage.provider.ServerSite;

public class FolderThumbView extends LinearLayout {

    /**
     * Cells are ordered left-top, right-top, left-bottom, right-bottom, so site index i fills cell
     * i.
     */
    private ImageView[] thumbViews = new ImageView[4];
    /**
     * Last icon URL bound to each cell, used to skip reloads; an empty string marks a cleared
     * cell.
     */
    private String[] thumbUrls = new String[4];
    private Context context;

    public FolderThumbView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FolderThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initThumbViews();
    }

    private void initThumbViews() {
        View v = LayoutInflater.from(context).inflate(R.layout.view_folder_thumb, this);
        thumbViews[0] = v.findViewById(R.id.iv_thumb_left_top);
        thumbViews[1] = v.findViewById(R.id.iv_thumb_right_top);
        thumbViews[2] = v.findViewById(R.id.iv_thumb_left_bottom);
        thumbViews[3] = v.findViewById(R.id.iv_thumb_right_bottom);
    }

    public void bindSites(ArrayList<ServerSite.SiteItem> sites) {
        // A null or empty list returns early and leaves the previous thumbnails on screen.
        if (sites == null || sites.size() == 0) {
            return;
        }
        int size = sites.size();
        for (int i = 0; i < 4; i++) {
            if (i < size) {
                ServerSite.SiteItem site = sites.get(i);
                String url = site.iconUrl;
                // Rebinding the same list reloads nothing; if only the site at index 1 has a new
                // icon, only cell 1 is reloaded.
                if (!TextUtils.equals(url, thumbUrls[i])) {
                    ImageLoader.load(url, thumbViews[i], R.drawable.adx_background, -1,
                            (int) DensityUtils.dp2px(11.0f));
                }
                // Recorded even when no load happened, so the next bind compares against the
                // current URL.
                thumbUrls[i] = url;
            } else {
                // Cells past the list size are emptied; with 2 sites, cells 2 and 3 are cleared.
                thumbViews[i].setImageDrawable(null);
                thumbUrls[i] = "";
            }
        }
    }

    public void setNightMode(boolean nightMode) {
        if(nightMode) {
            setBackgroundResource(R.drawable.bg_quick_link_thumb_folder_night);
            for (ImageView iv : thumbViews) {
                // Multiplying by dark gray dims each icon in place; the day branch clears the
                // filter to restore the original colors.
                iv.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
            }
        }else {
            setBackgroundResource(R.drawable.bg_quick_link_thumb_folder);
            for (ImageView iv : thumbViews) {
                iv.clearColorFilter();
            }
        }
    }
}
