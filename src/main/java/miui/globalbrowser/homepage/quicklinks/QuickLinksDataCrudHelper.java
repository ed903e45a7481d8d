/*
 * Stores the homepage quick-link grid through the content provider at
 * HomepageContract.homepageQuickUri and converts that grid to and from server JSON. parseGrid,
 * parseSites and parseSite turn a server response into a ServerGrid of ServerSite entries.
 * saveGrid flattens those entries into rows, writing one row per plain site and one row per folder
 * child, and querySites groups the rows back into sites and folders by folder_id. markDeletedSites
 * carries earlier user deletions over to fresh server data, while updateSites writes deletion
 * flags and positions back by site_id and reports deletions to analytics. The allow_delete column
 * is stored inverted: 0 means deletable.
 */
package miui.globalbrowser.homepage.quicklinks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.intent.AppUtils;
import miui.globalbrowser.common_business.constants.HomepageContract;
import miui.globalbrowser.homepage.provider.ServerGrid;
import miui.globalbrowser.homepage.provider.ServerSite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickLinksDataCrudHelper {

    /**
     * Projection used by querySites; every column it looks up with getColumnIndex has to appear
     * here for that lookup to find it.
     */
    public static final String[] columns = {
            "_id",
            "site_id",
            "from_type",
            "name",
            "pkg_name",
            "link_url",
            "link_type",
            "icon_url",
            "local_position",
            "is_deleted",
            "app_position",
            "allow_delete",
            "red_point",
            "recommend_app",
            "version",
            "modified",
            "sourceId",
            "sourceTag",
            "grid_type",
            "site_type",
            "folder_id",
            "folder_name",
            "folder_site_position",
            "folder_site_red_point",
            "imp_tracking_url",
            "click_tracking_url"};

    /**
     * Deletes every quick-link row, with no selection, and returns the provider's count of removed
     * rows.
     */
    public static int clearAll(Context context) {
        return context.getContentResolver().delete(HomepageContract.homepageQuickUri, null, null);
    }

    /**
     * Fills the columns shared by plain sites and folder children; insertSite adds from_type, the
     * positions, grid_type and the folder columns. Booleans are stored as 1/0, except allowDelete,
     * which is inverted: true becomes 0. querySites reads allow_delete == 0 back as true, so both
     * sides must change together.
     */
    private static ContentValues toContentValues(ServerSite.SiteItem site) {
        ContentValues values = new ContentValues();
        values.put("site_id", site.siteId);
        values.put("name", site.name);
        values.put("pkg_name", site.pkgName);
        values.put("link_url", site.linkUrl);
        values.put("link_type", site.linkType);
        values.put("icon_url", site.iconUrl);
        values.put("is_deleted", site.isDeleted ? 1 : 0);
        values.put("allow_delete", site.allowDelete ? 0 : 1);
        values.put("red_point", site.rec ? 1 : 0);
        values.put("site_type", site.siteType);
        values.put("folder_site_position", site.folderSitePosition);
        // Holds the same rec flag as red_point, put as a Boolean rather than an int.
        values.put("folder_site_red_point", site.rec);
        // Tracking URL lists are stored as JSON array text; a null or empty list becomes "", which
        // parseTrackUrls reads back as an empty list.
        values.put("imp_tracking_url", toJsonArrayString(site.impTrackUrls));
        values.put("click_tracking_url", toJsonArrayString(site.clickTrackUrls));

        return values;
    }

    /**
     * Builds a selection from the flags and returns rows ordered by local_position, collapsing
     * rows that share a folder_id into one folder entry. Passing both isOnlyServerSite and
     * isSelfAdd requires from_type to be both 0 and 1, so no rows match. Any exception empties the
     * result, so callers get an empty list rather than null or a partial grid.
     */
    private static ArrayList<ServerSite> querySites(Context context, boolean isDeleted, boolean isOnlyServerSite, boolean isSelfAdd) {
        ArrayList<ServerSite> result = new ArrayList<>();
        Cursor cursor = null;
        LogUtil.d("QuickLinksDataCRUDHelper", "get card data from db sync");
        try {
            // Example: (false, false, true) gives "is_deleted = 0 and from_type = 1".
            String selectionString = "is_deleted" + (isDeleted ? " = 1" : " = 0");
            if (isOnlyServerSite) {
                selectionString += " and from_type = 0";
            }
            if (isSelfAdd) {
                selectionString += " and from_type = 1";
            }
            cursor = context.getContentResolver().query(HomepageContract.homepageQuickUri, columns, selectionString, null, "local_position asc");

            // Maps a folder id to the Folder already placed in result, so later rows of the same
            // folder join it instead of creating a second entry.
            HashMap<String, ServerSite.Folder> folderHolder = new HashMap<>();
            while (cursor.moveToNext()) {
                ServerSite serverSite = new ServerSite();
                String folderId = cursor.getString(cursor.getColumnIndex("folder_id"));
                String folderName = cursor.getString(cursor.getColumnIndex("folder_name"));
                boolean isFolder = false;
                // Whether a row is a folder child depends only on folder_id and folder_name both
                // being non-empty; grid_type below sets the entry's grid_type but plays no part in
                // this grouping.
                if(TextUtils.isEmpty(folderId) || TextUtils.isEmpty(folderName)) {
                    isFolder = false;
                } else {
                    isFolder = true;
                    ServerSite.Folder folder = new ServerSite.Folder();
                    serverSite.folder = folder;
                    folder.folderId = folderId;
                    folder.folderName = folderName;
                }
                ServerSite.SiteItem site = new ServerSite.SiteItem();
                serverSite.from_type = cursor.getInt(cursor.getColumnIndex("from_type"));
                int grid_type = cursor.getInt(cursor.getColumnIndex("grid_type"));
                // 4 is the value insertSite writes for folder children; every other value,
                // including 1 for plain sites, maps to SITE.
                if(grid_type == 4) {
                    serverSite.grid_type = ServerSite.GridType.FOLDER;
                } else {
                    serverSite.grid_type = ServerSite.GridType.SITE;
                }
                serverSite.recommend_app = cursor.getInt(cursor.getColumnIndex("recommend_app")) == 1;
                site.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1;
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                String siteId = cursor.getString(cursor.getColumnIndex("site_id"));
                // Rows without a site_id are dropped before grouping, so they never create or join
                // a folder.
                if(siteId == null) {
                    continue;
                }
                site.siteId = siteId;
                site.name = cursor.getString(cursor.getColumnIndex("name"));
                site.pkgName = cursor.getString(cursor.getColumnIndex("pkg_name"));
                site.linkUrl = cursor.getString(cursor.getColumnIndex("link_url"));
                site.linkType = cursor.getInt(cursor.getColumnIndex("link_type"));
                site.iconUrl = cursor.getString(cursor.getColumnIndex("icon_url"));
                int local_position = cursor.getInt(cursor.getColumnIndex("local_position"));
                int app_position = cursor.getInt(cursor.getColumnIndex("app_position"));
                // Inverse of toContentValues: a stored 0 means the site may be deleted.
                site.allowDelete = cursor.getInt(cursor.getColumnIndex("allow_delete")) == 0;
                site.rec = cursor.getInt(cursor.getColumnIndex("red_point")) == 1;
                int version = cursor.getInt(cursor.getColumnIndex("version"));
                int modified = cursor.getInt(cursor.getColumnIndex("modified"));
                String sourceId = cursor.getString(cursor.getColumnIndex("sourceId"));
                String sourceTag = cursor.getString(cursor.getColumnIndex("sourceTag"));
                site.siteType = cursor.getInt(cursor.getColumnIndex("site_type"));
                site.folderSitePosition = cursor.getInt(cursor.getColumnIndex("folder_site_position"));
                site.impTrackUrls = parseTrackUrls(cursor.getString(cursor.getColumnIndex("imp_tracking_url")));
                site.clickTrackUrls = parseTrackUrls(cursor.getString(cursor.getColumnIndex("click_tracking_url")));
                serverSite.location_position = local_position;
                // Folder entries take the folder id as site_id, so querySiteMap and
                // markDeletedSites match folders by folder id and plain sites by site id.
                if(isFolder) {
                    serverSite.site_id = folderId;
                } else {
                    serverSite.site_id = siteId;
                }
                //parse site
                if(isFolder) {
                    // A later row of a known folder only adds its SiteItem, and the new ServerSite
                    // is discarded. The folder's position, allow_delete and recommend_app
                    // therefore come from its first row. Example: folder f1 at position 2 with
                    // children a and b, and site x at position 3, give the result [f1{a, b}, x].
                    if(folderHolder.containsKey(folderId)) {
                        ServerSite.Folder folder = folderHolder.get(folderId);
                        ArrayList<ServerSite.SiteItem> sites = folder.sites;
                        sites.add(site);
                        continue;
                    } else {
                        serverSite.folder.sites = new ArrayList<>();
                        serverSite.folder.sites.add(site);
                        serverSite.allow_delete = site.allowDelete;
                        folderHolder.put(folderId, serverSite.folder);
                        result.add(serverSite);
                    }
                } else {
                    serverSite.site = site;
                    serverSite.allow_delete = site.allowDelete;
                    serverSite.rec = site.rec;
                    result.add(serverSite);
                }
            }
        } catch (Exception e) {
            // Drops whatever was built before the failure, so a half-read grid never reaches the
            // caller.
            result.clear();
            e.printStackTrace();
        } finally {
            // The cursor is closed on both paths. A null cursor from query fails at moveToNext,
            // lands in the catch above and yields an empty list.
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Keys entries by site_id, which is the folder id for folders; when two entries share a key,
     * the later one replaces the earlier.
     */
    private static Map<String, ServerSite> querySiteMap(Context context, boolean isDeleted, boolean isServerSite, boolean isSelfAdd) {
        ArrayList<ServerSite> sites = querySites(context, isDeleted, isServerSite, isSelfAdd);
        Map<String, ServerSite> siteMap = new HashMap<>();
        if (sites == null) {
            return null;
        }
        for (ServerSite site : sites) {
            if (site == null) {
                continue;
            }
            siteMap.put(site.site_id, site);
        }

        return siteMap;
    }

    /**
     * Reads all non-deleted rows of both origins and splits them by recommend_app: false goes to
     * topGrids and true goes to bottomGrids, each keeping local_position order.
     */
    public static ServerGrid queryGrid(Context context) {
        ServerGrid data = new ServerGrid();
        ArrayList<ServerSite> sites = querySites(context, false, false, false);
        if (!sites.isEmpty()) {
            for (int i = 0; i < sites.size(); i++) {
                ServerSite site = sites.get(i);
                if (!site.recommend_app) {
                    data.topGrids.add(site);
                } else {
                    data.bottomGrids.add(site);
                }
            }
        }

        return data;
    }

    /**
     * Counts rows with recommend_app = 0 using a count(*) projection, deleted rows included, since
     * there is no is_deleted filter. It returns -1 when the query throws, returns null or yields
     * no row.
     */
    public static int countNonRecommended(Context context) {
        int count = -1;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(HomepageContract.homepageQuickUri, new String[]{"count(*)"},
                    "recommend_app = 0", null, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
                return count;
            }
         } catch (Exception e) {
             count = -1;
         } finally {
             if (cursor != null) {
                 cursor.close();
             }
         }

        return count;
    }

    /**
     * Non-deleted rows with from_type 1, in local_position order.
     */
    public static ArrayList<ServerSite> queryOwnSites(Context context) {
        return querySites(context, false, false, true);
    }

    /**
     * rec chooses which column receives position. Top items (rec false) get local_position =
     * position and app_position = 0; bottom items get the reverse. Example: bottom index 3 gives
     * local_position 0 and app_position 3, so all bottom rows tie at 0 under the local_position
     * sort in querySites. version and modified are reset to 0, and sourceTag and sourceId to "".
     */
    private static void insertSite(Context context, ServerSite serverSite, boolean rec, int position) {
        if (serverSite == null) {
            return;
        }
        if (serverSite.grid_type == ServerSite.GridType.SITE && serverSite.site != null) {
            ContentValues values = toContentValues(serverSite.site);
            values.put("from_type", serverSite.from_type);
            values.put("local_position", rec ? 0 : position);
            values.put("app_position", rec ? position : 0);
            values.put("recommend_app", serverSite.recommend_app?1:0);
            values.put("version", 0);
            values.put("modified", 0);
            values.put("sourceTag", "");
            values.put("sourceId", "");
            // 1 marks a plain site; querySites treats any value other than 4 as SITE.
            values.put("grid_type", 1);

            if (values != null) {
                context.getContentResolver().insert(HomepageContract.homepageQuickUri, values);
            }
        } else if (serverSite.grid_type == ServerSite.GridType.FOLDER && serverSite.folder != null) {
            ServerSite.Folder folder = serverSite.folder;
            if(folder != null) {
                ArrayList<ServerSite.SiteItem> children = folder.sites;
                // A folder without children writes no row. querySites can only rebuild folders
                // from child rows, so an empty folder does not survive storage.
                if(children == null || children.isEmpty()) {
                    return;
                }
                for(int i = 0; i < children.size(); i++) {
                    ServerSite.SiteItem site = children.get(i);
                    ContentValues values = toContentValues(site);
                    values.put("from_type", serverSite.from_type);
                    // Every child row repeats the folder id, name and position, which querySites
                    // relies on to regroup them; order inside the folder is kept in
                    // folder_site_position from toContentValues.
                    values.put("folder_id", serverSite.folder.folderId);
                    values.put("folder_name", serverSite.folder.folderName);
                    values.put("local_position", rec ? 0 : position);
                    values.put("app_position", rec ? position : 0);
                    values.put("recommend_app", serverSite.recommend_app?1:0);
                    values.put("version", 0);
                    values.put("modified", 0);
                    values.put("sourceTag", "");
                    values.put("sourceId", "");
                    values.put("grid_type", 4);

                    if(values != null) {
                        context.getContentResolver().insert(HomepageContract.homepageQuickUri, values);
                    }
                }
            }
        }
    }

    /**
     * Inserts each list only when its validity check passes, using the list index as position.
     * Existing rows are left in place, because nothing is deleted here.
     */
    public static void saveGrid(Context context, ServerGrid data) {
        ArrayList<ServerSite> topGrids = data.topGrids;
        ArrayList<ServerSite> bottomGrids = data.bottomGrids;
        if (data.isTopGridsValid()) {
            for (int i = 0; i < topGrids.size(); i++) {
                ServerSite site = topGrids.get(i);
                insertSite(context, site, false, i);
            }
        }

        if (data.isBottomGridsValid()) {
            for (int j = 0; j < bottomGrids.size(); j++) {
                ServerSite site = bottomGrids.get(j);
                insertSite(context, site, true, j);
            }
        }
    }

    /**
     * Stores the site as a top-grid item at position. The analytics event depends only on
     * site.site being set, not on whether insertSite wrote a row.
     */
    public static void addSite(Context context, ServerSite site, int position) {
        insertSite(context, site, false, position);
        if (site != null && site.site != null) {
            Map<String, String> params = new HashMap<>();
            params.put("editMode", "add");
            params.put("dial_source", "self_add");
            Analytics.trackWithParams("edit_speed_dial", params);
        }
    }

    /**
     * Sets isDeleted in place on top-grid entries of data that match stored deleted server rows
     * (is_deleted = 1, from_type = 0). Nothing is written to the provider, and bottomGrids is not
     * examined.
     */
    public static void markDeletedSites(Context context, ServerGrid data) {
        if (!data.isTopGridsValid()) {
            return;
        }

        Map<String, ServerSite> map = querySiteMap(context, true, true, false);
        if (map == null || map.isEmpty()) {
            return;
        }

        ArrayList<ServerSite> topGrids = data.topGrids;
        for (ServerSite site : topGrids) {
            if (site == null) {
                continue;
            }
            if(!map.containsKey(site.site_id)) continue;
            // The stored entry was read with isDeleted = true, so its folder holds only deleted
            // children. Only the matching children are flagged. Example: a stored deleted child 7
            // in f1, with server f1 holding 7 and 8, flags 7 and leaves 8.
            if (site.isFolder()) {
                ServerSite s = map.get(site.site_id);
                if(s != null && s.folder != null) {
                    if(site.folder != null) {
                        ArrayList<ServerSite.SiteItem> sites = site.folder.sites;
                        if(sites == null) continue;
                        for (ServerSite.SiteItem site2 : sites) {
                            if(site2 == null) continue;
                            ArrayList<ServerSite.SiteItem> sites2 = s.folder.sites;
                            for(ServerSite.SiteItem s2 : sites2) {
                                if(s2 != null && TextUtils.equals(site2.siteId, s2.siteId)) {
                                    site2.isDeleted = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                // A matching plain site is flagged as deleted as a whole.
                if (site.site != null) {
                    site.site.isDeleted = true;
                }
            }
        }
    }

    /**
     * Reads the settings JSON produced by toJson back into an existing grid. topGrids and
     * bottomGrids are untouched, and adGrids entries are appended to adGridsList rather than
     * replacing it. A JSONException stops partway, keeping the fields already set.
     */
    public static void fillGridFromJson(String json, ServerGrid inner) {
        if (TextUtils.isEmpty(json) || inner == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            inner.reload = jsonObject.optInt("reload");
            inner.tagId = jsonObject.optString("tagId");
            inner.bottomTitle = jsonObject.optString("bottomTitle");
            inner.showAd = jsonObject.optBoolean("showAd", true);
            inner.forceShowAd = jsonObject.optBoolean("forceShowAd", false);

            JSONArray adGrids = jsonObject.optJSONArray("adGrids");
            if (adGrids != null && adGrids.length() > 0) {
                for (int i = 0; i < adGrids.length(); i++) {
                    JSONObject adGridObj = adGrids.optJSONObject(i);
                    ServerGrid.adGrids adGrid = new ServerGrid.adGrids();
                    adGrid.rec = adGridObj.optBoolean("rec");
                    inner.adGridsList.add(adGrid);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null, empty or malformed input all yield an empty list, so callers never get null.
     */
    private static List<String> parseTrackUrls(String jsonString) {
        ArrayList<String> urls = new ArrayList<>();
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONArray array = new JSONArray(jsonString);
                List<String> list = AppUtils.toStringList(array);
                urls.addAll(list);
            } catch (JSONException e) {
                urls.clear();
            }
        }

        return urls;
    }

    /**
     * Always returns a grid. When the JSON is malformed or empty, the ServerGrid defaults remain,
     * plus any fields set before the failure. Grid lists are replaced only by non-empty arrays.
     * Bottom entries are parsed with rec true, which becomes recommend_app and later decides where
     * queryGrid places their rows.
     */
    public static ServerGrid parseGrid(String json) {
        ServerGrid data = new ServerGrid();
        if (TextUtils.isEmpty(json)) {
            return data;
        }

        try {
            JSONObject jo = new JSONObject(json);
            // opt* calls fall back to defaults for missing keys; for example, a missing showAd
            // reads as true.
            data.topSwitch = jo.optBoolean("topSwitch", false);

            JSONArray topGrids = jo.optJSONArray("topGrids");
            if (topGrids != null && topGrids.length() > 0) {
                ArrayList<ServerSite> sites = parseSites(topGrids, false);
                data.topGrids = sites;
            }

            data.showAd = jo.optBoolean("showAd", true);
            data.forceShowAd = jo.optBoolean("forceShowAd", false);
            data.bottomTitle = jo.optString("bottomTitle");
            JSONArray bottomGrids = jo.optJSONArray("bottomGrids");
            if (bottomGrids != null && bottomGrids.length() > 0) {
                ArrayList<ServerSite> sites = parseSites(bottomGrids, true);
                data.bottomGrids = sites;
            }

            JSONArray adGrids = jo.optJSONArray("adGrids");
            if (adGrids != null && adGrids.length() > 0) {
                for (int i = 0; i < adGrids.length(); i++) {
                    JSONObject adGridObj = adGrids.optJSONObject(i);
                    ServerGrid.adGrids adGrid = new ServerGrid.adGrids();

                    adGrid.rec = adGridObj.optBoolean("rec");
                    data.adGridsList.add(adGrid);
                }
            }

            data.reload = jo.optInt("reload");
            data.tagId = jo.optString("tagId");
        } catch (JSONException e) {
            LogUtil.d("QuickLinksDataCRUDHelper", "message:" + e.getMessage());
        }
        return data;
    }

    /**
     * Builds one ServerSite per array element, using the index as location_position and from_type
     * 0 for server origin. gridType defaults to 1 (site), and 4 means folder. An element whose
     * matching "site" or "folder" key is missing is still added, without a site, folder or
     * site_id. A site whose parseSite result is null is skipped.
     */
    private static ArrayList<ServerSite> parseSites(JSONArray jsonArray, boolean rec) {
        ArrayList<ServerSite> ret = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject siteObj = jsonArray.optJSONObject(i);
                ServerSite site = new ServerSite();
                site.recommend_app = rec;
                int gridType = siteObj.optInt("gridType", 1);
                if(gridType == 4) {
                    site.grid_type = ServerSite.GridType.FOLDER;
                } else {
                    site.grid_type = ServerSite.GridType.SITE;
                }
                site.from_type = 0;
                site.location_position = i;
                // If "site" exists but is not an object, parseSite gets null and the element is
                // skipped via the continue below.
                if(site.grid_type == ServerSite.GridType.SITE && siteObj.has("site")) {
                    ServerSite.SiteItem s = parseSite(siteObj.optJSONObject("site"), rec, i, i);
                    site.site = s;
                    if(s == null) {
                        continue;
                    }
                    site.site_id = s.siteId;
                    site.allow_delete = s.allowDelete;
                    site.rec = s.rec;
                } else if(site.grid_type == ServerSite.GridType.FOLDER && siteObj.has("folder")) {
                    JSONObject folderObj = siteObj.optJSONObject("folder");
                    ServerSite.Folder folder = new ServerSite.Folder();
                    // folderId is read as an int, so a missing or non-numeric value becomes "0".
                    folder.folderId = String.valueOf(folderObj.optInt("folderId"));
                    folder.folderName = folderObj.optString("folderName");
                    folder.sites = new ArrayList<>();
                    site.site_id = folder.folderId;
                    JSONArray sites = folderObj.optJSONArray("sites");
                    if(sites != null && sites.length() > 0) {
                        for(int j = 0; j < sites.length(); j++) {
                            JSONObject s = sites.optJSONObject(j);
                            ServerSite.SiteItem item = parseSite(s, rec, i, i);
                            if(item == null) {
                                continue;
                            }
                            // j counts skipped children too, so positions can have gaps: children
                            // [obj, null, obj] get positions 0 and 2.
                            item.folderSitePosition = j;
                            folder.sites.add(item);
                            // A folder shows the red point when any of its children does.
                            if(item.rec) {
                                site.rec = true;
                            }
                        }
                    }
                    site.folder = folder;
                    // Folders are always deletable, whatever their children's delete flags.
                    site.allow_delete = true;
                }

                ret.add(site);
            }

        }

        return ret;
    }

    /**
     * Returns null for a null object. The id is read as an int and kept as its decimal string, so
     * "id": 12 becomes "12" and a missing id becomes "0". A missing "delete" means allowDelete is
     * false.
     */
    private static ServerSite.SiteItem parseSite(JSONObject siteObj, boolean rec, int position, int rowWithRecommend) {
        if(siteObj != null) {
            ServerSite.SiteItem site = new ServerSite.SiteItem();
            site.rec = siteObj.optBoolean("rec");
            site.allowDelete = siteObj.optBoolean("delete");
            site.siteId = String.valueOf(siteObj.optInt("id"));
            site.name = siteObj.optString("name");
            site.iconUrl = siteObj.optString("icon");
            site.pkgName = siteObj.optString("pkg");

            site.linkUrl = siteObj.optString("link");
            site.linkType = siteObj.optInt("linkType");
            site.siteType = siteObj.optInt("siteType");
            site.impTrackUrls = AppUtils.toStringList(siteObj.optJSONArray("impTrackUrl"));
            site.clickTrackUrls = AppUtils.toStringList(siteObj.optJSONArray("clickTrackUrl"));
            return site;
        } else {
            return null;
        }
    }

    /**
     * Writes is_deleted and local_position to every row whose site_id matches, so one id appearing
     * in several rows updates all of them. Folder children all receive their folder's
     * location_position. Analytics events are sent only after all updates, one for each deleted
     * plain site and one for each folder that isFolderDeleted reports.
     */
    public static void updateSites(Context context, ArrayList<ServerSite> sites) {
        if (sites != null && sites.size() > 0) {
            ArrayList<ServerSite> deleteReportItems = new ArrayList<>();
            for (int i = 0; i < sites.size(); i++) {
                ServerSite serverSite = sites.get(i);
                if (serverSite == null) {
                    continue;
                }
                if (serverSite.isFolder()) {
                    if(serverSite.folder != null) {
                        if (serverSite.folder.sites != null) {
                            for(ServerSite.SiteItem site2 : serverSite.folder.sites) {
                                if(site2.siteId == null) {
                                    continue;
                                }
                                ContentValues values = new ContentValues();
                                // Put as a Boolean; querySites later treats the stored value 1 as
                                // deleted.
                                values.put("is_deleted", site2.isDeleted);
                                values.put("local_position", serverSite.location_position);
                                Uri tableUri = HomepageContract.homepageQuickUri;
                                context.getContentResolver().update(tableUri, values, "site_id=?", new String[]{site2.siteId});
                            }
                            // Reported only when the folder has a non-null child list and
                            // isFolderDeleted is true.
                            if(serverSite.isFolderDeleted()) {
                                deleteReportItems.add(serverSite);
                            }
                        }
                    }
                } else {
                    if(serverSite.site == null || serverSite.site.siteId == null) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("is_deleted", serverSite.site.isDeleted);
                    values.put("local_position", serverSite.location_position);
                    Uri tableUri = HomepageContract.homepageQuickUri;
                    context.getContentResolver().update(tableUri, values, "site_id=?", new String[]{serverSite.site.siteId});
                    if (serverSite.site.isDeleted) {
                        deleteReportItems.add(serverSite);
                    }
                }
            }

            for (int i = 0; i < deleteReportItems.size(); i++) {
                ServerSite serverSite = deleteReportItems.get(i);
                Map<String, String> params = new HashMap<>();
                params.put("editMode", "delete");
                if (!serverSite.isFolder() && serverSite.site != null) {
                    // from_type 0 marks server-provided sites and anything else counts as
                    // self-added, matching the filters in querySites.
                    boolean fromServer = serverSite.from_type == 0;
                    String dialSource = fromServer ? "server" : "self_add";
                    params.put("dial_source", dialSource);
                } else if (serverSite.isFolder() && serverSite.folder != null) {
                    params.put("dial_source", "folder");
                    params.put("folder_name", serverSite.folder.folderName);
                }

                Analytics.trackWithParams("edit_speed_dial", params);
            }
        }
    }

    /**
     * Clears red_point only, not folder_site_red_point. Returns the number of updated rows, or 0
     * for a null context, an empty id or a thrown exception.
     */
    public static int clearRedPoint(Context context, String siteId) {
        if (context == null || TextUtils.isEmpty(siteId)) {
            return 0;
        }
        try {
            ContentValues cv = new ContentValues();
            cv.put("red_point", false);

            return context.getContentResolver().update(HomepageContract.homepageQuickUri, cv,
                    "site_id=?", new String[]{siteId});
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Renames and relinks every row whose site_id equals fromId. All three strings must be
     * non-empty; otherwise, or on any exception, it returns 0 and nothing changes.
     */
    public static int updateSite(Context context, String fromId, String url, String name) {
        if (context == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(fromId) || TextUtils.isEmpty(name)) {
            return 0;
        }

        try {
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            cv.put("link_url", url);

            return context.getContentResolver().update(HomepageContract.homepageQuickUri, cv,
                    "site_id=?", new String[]{fromId});
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Writes the same top-level settings and adGrids that fillGridFromJson reads; the grid lists
     * themselves are not included. putOpt omits null values, so a null tagId or bottomTitle is
     * simply absent, and a null grid gives "{}".
     */
    public static String toJson(ServerGrid serverGrid) {
        JSONObject jsonObject = new JSONObject();
        if(serverGrid != null) {
            try {
                jsonObject.putOpt("reload", serverGrid.reload);
                jsonObject.putOpt("tagId", serverGrid.tagId);
                jsonObject.putOpt("bottomTitle", serverGrid.bottomTitle);
                jsonObject.putOpt("showAd", serverGrid.showAd);
                jsonObject.putOpt("forceShowAd", serverGrid.forceShowAd);
                if(!serverGrid.adGridsList.isEmpty()) {
                    JSONArray adGrids = new JSONArray();
                    for(int i = 0; i < serverGrid.adGridsList.size(); i++) {
                        ServerGrid.adGrids adGrid = serverGrid.adGridsList.get(i);
                        JSONObject adObj = new JSONObject();
                        adObj.putOpt("rec", adGrid.rec);
                        adGrids.put(adObj);
                    }
                    jsonObject.putOpt("adGrids", adGrids);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject.toString();
    }

    /**
     * Returns "" rather than "[]" for null or empty input, and also when building the array
     * throws.
     */
    private static String toJsonArrayString(List<String> urls) {
        String result = "";
        if(urls != null && !urls.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(urls);
                result = jsonArray.toString();
            } catch (Exception e) {
                // ignore
            }
        }
        return result;
    }
}
