/*
 * Data model for one grid cell, which is either a single site held in site or a folder of sites
 * held in folder, as chosen by grid_type. clone copies the cell and then replaces folder and site
 * with their own clones, so a copy's folder can be pruned without touching the original. The
 * folder helpers treat a null folder or a null item list as having no items.
 */
package miui.globalbrowser.homepage.provider;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.annotation.KeepAll;

@KeepAll
public class ServerSite implements Cloneable {
    public String site_id;

    public enum GridType {
        FOLDER, SITE
    }

    public SiteItem site;
    public Folder folder;
    public int location_position;
    /**
     * Only FOLDER makes isFolder true; a null value counts as a site.
     */
    public GridType grid_type;
    /**
     * QuickLinksDataProvider preloads icons one way for 0 and another for 1.
     */
    public int from_type;
    public boolean rec;
    public boolean allow_delete;
    public boolean recommend_app;
    public static final int SITE_TYPE_CPC = 1;
    public static final int SITE_TYPE_CPI = 2;

    public static class SiteItem implements Cloneable{
        public String siteId;
        public String name;
        public String iconUrl;
        public int siteType;
        public String pkgName;
        public boolean rec;
        public int priority;
        public boolean isDeleted;
        public int sortOrder;
        public String iconFile;
        public boolean recommended;
        public List<String> clickTrackUrls;
        public List<String> impTrackUrls;
        public int clickCount;
        public String linkUrl;
        public int linkType;
        public boolean allowDelete;
        public int folderSitePosition;

        /**
         * A shallow copy: clickTrackUrls and impTrackUrls remain shared with the original.
         */
        @Override
        public SiteItem clone() {
            try {
                return (SiteItem) super.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    public static class Folder implements Cloneable{
        public String folderId;
        public String folderName;
        public ArrayList<SiteItem> sites;

        /**
         * The item list is rebuilt from cloned items, so removing items from the copy leaves the
         * original folder unchanged. sites must be non-null here.
         */
        @Override
        public Folder clone() {
            try {
                Folder folder = (Folder) super.clone();
                ArrayList<SiteItem> _items = new ArrayList<>();
                for (SiteItem item : sites) {
                    _items.add(item.clone());
                }
                folder.sites = _items;
                return folder;
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * True if any folder item is deleted; a single-site cell always gives false.
     */
    public boolean hasDeleteItem() {
        if (folder != null && folder.sites != null) {
            for (SiteItem item : folder.sites) {
                if (item.isDeleted) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean onlyOneItem() {
        return folder != null && folder.sites != null && folder.sites.size() == 1;
    }

    public boolean isFolder() {
        return this.grid_type == GridType.FOLDER;
    }

    /**
     * An existing but empty item list gives true, because no item is undeleted, while a null
     * folder or null list gives false.
     */
    public boolean isFolderDeleted() {
        if (folder != null && folder.sites != null) {
            for (SiteItem item : folder.sites) {
                if (!item.isDeleted) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True if any folder item is marked rec; a single-site cell gives false.
     */
    public boolean isFolderRec() {
        if (folder != null && folder.sites != null) {
            for (SiteItem item : folder.sites) {
                if (item.rec) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * super.clone copies the primitive fields and references; folder and site are then replaced by
     * their own clones.
     */
    @Override
    public ServerSite clone() {
        try {
            ServerSite serverSite = (ServerSite) super.clone();
            if (folder != null) {
                serverSite.folder = folder.clone();
            }
            if (site != null) {
                serverSite.site = site.clone();
            }
            return serverSite;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first folder item's siteId, or an empty string for a single-site cell or an
     * empty folder.
     */
    public String getFirstItemId() {
        if (folder != null && folder.sites != null) {
            if (folder.sites.size() > 0) {
                return folder.sites.get(0).siteId;
            }
        }
        return "";
    }
}
