/*
 * Plain data holder for one quick-links grid: the top and bottom site lists, ad settings, and
 * flags read by QuickLinksDataProvider. The constructor starts every list empty, so the validity
 * checks test emptiness directly.
 */
package miui.globalbrowser.homepage.provider;

import android.text.TextUtils;

import java.util.ArrayList;

import miui.globalbrowser.common.annotation.KeepAll;

@KeepAll
public class ServerGrid {
    public String tagId;
    public String bottomTitle;
    public boolean showAd = true;
    public boolean forceShowAd = false;
    public boolean topSwitch = false;
    public int reload;
    public ArrayList<ServerSite> topGrids;
    public ArrayList<ServerSite> bottomGrids;
    public ArrayList<adGrids> adGridsList;
    /**
     * Set to true on a fresh fetch, and to false on a database reload or a top-grids edit in
     * QuickLinksDataProvider.
     */
    public boolean needUpdateBottomGrids = true;

    @KeepAll
    public static class adGrids {
        public boolean rec;

        @Override
        public String toString() {
            return "adGrids{rec=" + rec + '}';
        }
    }

    public ServerGrid() {
        topGrids = new ArrayList<>();
        bottomGrids = new ArrayList<>();
        adGridsList = new ArrayList<>();
    }

    /**
     * Ads count as valid only with a non-empty tagId and at least one ad entry.
     */
    public boolean isAdValid() {
        return !TextUtils.isEmpty(tagId) && !adGridsList.isEmpty();
    }

    public boolean isTopGridsValid() {
        return !topGrids.isEmpty();
    }

    public boolean isBottomGridsValid() {
        return !bottomGrids.isEmpty();
    }

    @Override
    public String toString() {
        return "ServerGrid{" +
                "tagId='" + tagId + '\'' +
                ", bottomTitle='" + bottomTitle + '\'' +
                ", showAd=" + showAd +
                ", forceShowAd=" + forceShowAd +
                ", topSwitch=" + topSwitch +
                ", topGrids=" + topGrids +
                ", bottomGrids=" + bottomGrids +
                ", adGridsList=" + adGridsList +
                '}';
    }
}
