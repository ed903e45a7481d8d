/*
 * Keeps the home page's quick-link grid in memory for the UI and rebuilds it off the main thread.
 * refresh hands the work to requestConfig on the IO thread. requestConfig either parses the
 * packaged data stream into a ServerGrid and rewrites the database, or reads the saved grid back
 * from the database and merges in the JSON saved at the last fetch. Each result reaches applyGrid
 * on the main thread, which starts icon preloading, swaps the grid field and notifies registered
 * observers. A data-update callback from QuickLinkDataProvider triggers a forced refresh only when
 * the resource's version hash has changed.
 */
package miui.globalbrowser.homepage.provider;

import android.content.Context;
import android.database.DataSetObservable;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.IOUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common_business.cache.CacheManager;
import miui.globalbrowser.common_business.cache.Loader2;
import miui.globalbrowser.common_business.intent.AppUtils;
import miui.globalbrowser.common_business.intent.IoThreadHelper;
import miui.globalbrowser.common_business.intent.SharedPrefs;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.provider.ResourceProviderBase;
import miui.globalbrowser.homepage.quicklinks.QuickLinksDataCrudHelper;
import miui.globalbrowser.homepage.utils.QuicklinkUtils;

public class QuickLinksDataProvider extends DataSetObservable implements QuickLinkDataProvider.OnDataUpdateListener {

    private Context context;
    /**
     * The current grid, null until the first load finishes; it is replaced by applyGrid or edited
     * by applyTopGridsChange, and both run on the main thread.
     */
    private ServerGrid grid;
    private static QuickLinksDataProvider instance;
    /**
     * Preferences file holding the JSON form of the last fetched grid, under the key
     * adx_json_object.
     */
    private static SharedPrefs prefs = new SharedPrefs("sp_browser_global");

    /**
     * True for bundled icon paths: non-empty, containing no http, and containing the default-icon
     * folder name. preloadIcons loads these from the APK assets instead of the network. Example: a
     * path containing quicklinksv6x-new-default and no scheme gives true, while any path
     * containing http gives false.
     */
    public static boolean isDefaultLink(String icon) {
        return !TextUtils.isEmpty(icon) && !icon.contains("http") && !icon.contains("https") && icon.contains("quicklinksv6x-new-default");
    }

    /**
     * Creates the single instance lazily; the constructor keeps only the first caller's
     * application context, and contexts passed in later calls are ignored.
     */
    public static QuickLinksDataProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (QuickLinksDataProvider.class) {
                if (instance == null) {
                    instance = new QuickLinksDataProvider(context);
                }
            }
        }
        return instance;
    }

    /**
     * Checks only whether the database file exists on disk, without opening it.
     */
    private boolean isDatabaseExists(Context context, String str) {
        String path = context.getDatabasePath(str).getPath();
        return new File(path).exists();
    }

    private QuickLinksDataProvider(Context context) {
        this.context = context.getApplicationContext();
        // Registers this instance as the listener, so onDataUpdated runs when the quick-link
        // resource changes.
        QuickLinkDataProvider.getInstance().setUpdateListener(this);
    }

    /**
     * Reads the packaged resource as UTF-8 text, parses it and drops bottom sites whose apps are
     * installed. It then stores the JSON form in prefs, so a later database-based load can be
     * completed by fillGridFromSavedJson. Returns null when no stream is available or when any
     * step throws, and the stream is closed in every case.
     */
    private ServerGrid fetchGrid(Context context) {
        ResourceProviderBase.ZipStreamHolder zipStreamHolder = null;
        try {
            zipStreamHolder = QuickLinkDataProvider.getInstance().openDataStream(context, null);
            if (zipStreamHolder == null) {
                return null;
            }
            String readString = IOUtils.toString(zipStreamHolder.getStream(), "utf-8");

            ServerGrid serverGrid = QuickLinksDataCrudHelper.parseGrid(readString);
            removeInstalledApps(serverGrid.bottomGrids);
            applyShowAd(serverGrid.showAd);
            applyForceShowAd(serverGrid.forceShowAd);
            // Saved after the installed-app filter has run on bottomGrids.
            saveAdxJson(QuickLinksDataCrudHelper.toJson(serverGrid));
            return serverGrid;
        } catch (Exception e) {
            LogUtil.w("QuickLinksDataProvider", "Failed to parse quicklinks source file");
            e.printStackTrace();
            return null;
        } finally {
            if (zipStreamHolder != null) {
                zipStreamHolder.close();
            }
        }
    }

    private void applyForceShowAd(boolean force) {
    }

    private void applyShowAd(boolean showAd) {
    }

    /**
     * Runs on the IO thread and chooses between a full rebuild from the resource and a read from
     * the database.
     */
    private void requestConfig(boolean isRefresh) {
        LogUtil.d("QuickLinksDataProvider", "request config, and forceLoad:" + isRefresh);

        boolean exists = isDatabaseExists(context, "new_quick_link_v1.db");
        LogUtil.d("QuickLinksDataProvider", "database exist:" + exists);
        ServerGrid grid;
        // While the local-update flag is unset, the call sets the flag and forces a rebuild. Later
        // calls made without isRefresh then read the database instead.
        if (!KvPrefs.isLocalQuicklinkUpdated()) {
        	KvPrefs.setLocalQuicklinkUpdated(true);
        	isRefresh = true;
        }
        // 无数据或者外部主动刷新则重新拉取数据
        if (!exists || isRefresh) {
            // If fetchGrid returns null, nothing is applied and the database is left as it is.
            grid = fetchGrid(context);
            if (grid != null) {
                grid.needUpdateBottomGrids = true;
                if (!grid.topSwitch) { // 老数据全部设置为删除状态
                    QuickLinksDataCrudHelper.markDeletedSites(context, grid);
                }
                // User-added sites read from the database are appended after the server's top
                // sites, so they are kept through the clearAll in saveGridToDb.
                ArrayList<ServerSite> ownSites = QuickLinksDataCrudHelper.queryOwnSites(context);
                if (ownSites != null && !ownSites.isEmpty()){
                    grid.topGrids.addAll(ownSites);
                }
                // Applied before the database write, so the UI does not wait for clearAll and
                // saveGrid.
                postApplyGrid(grid);
                saveGridToDb(grid);
                return;
            }
        } else {
             // On the database path the installed-app filter is run again, and the fields kept in
             // the JSON from the last fetch are restored.
             grid = QuickLinksDataCrudHelper.queryGrid(context);
            if (grid != null) {
                removeInstalledApps(grid.bottomGrids);
                fillGridFromSavedJson(grid);
                postApplyGrid(grid);
            }
        }
    }

    /**
     * Calls applyGrid directly when already on the main thread; otherwise it posts the captured
     * grid there to be applied later.
     */
    private void postApplyGrid(ServerGrid grid) {
        if (ThreadUtils.isMainThread()) {
            applyGrid(grid);
        } else {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    applyGrid(grid);
                }
            });
        }
    }

    private String getAdxJson() {
        return prefs.getString("adx_json_object", "");
    }

    private void saveAdxJson(String json) {
        prefs.putString("adx_json_object", json);
    }

    /**
     * Replaces every stored row: clearAll runs before saveGrid, so the database then holds only
     * the new grid. The elapsed time in milliseconds is logged.
     */
    private void saveGridToDb(ServerGrid grid) {
        long start = System.currentTimeMillis();
        int nRows = QuickLinksDataCrudHelper.clearAll(context);
        LogUtil.d("QuickLinksDataProvider", "clear local data:" + nRows);
        QuickLinksDataCrudHelper.saveGrid(context, grid);
        LogUtil.d("QuickLinksDataProvider", "clear old grid data ,insert new config data, use time:" + (System.currentTimeMillis() - start));
    }

    /**
     * Can be called from any thread; the change is always applied on the main thread, but unlike
     * applyGrid it does not notify observers.
     */
    public void setTopGrids(ArrayList<ServerSite> topGrids) {
        if (ThreadUtils.isMainThread()) {
            applyTopGridsChange(topGrids);
        } else {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    applyTopGridsChange(topGrids);
                }
            });
        }
    }

    /**
     * Does nothing before the first grid is loaded, and a null or empty list leaves the current
     * top grids untouched. The list passed in is edited in place: a folder is dropped when none of
     * its items is undeleted, which includes a folder with no items, and a site is dropped when
     * its item is deleted.
     */
    private void applyTopGridsChange(ArrayList<ServerSite> topGrids) {
        if (grid == null) {
            return;
        }
        if (topGrids != null && !topGrids.isEmpty()) {
            Iterator<ServerSite> iterator = topGrids.iterator();
            while (iterator.hasNext()) {
                ServerSite next = iterator.next();
                if (next.isFolder()) {
                    boolean deleted = true;
                    for (ServerSite.SiteItem siteItem : next.folder.sites) {
                        if (!siteItem.isDeleted) {
                            deleted = false;
                            break;
                        }
                    }
                    if (deleted) {
                        iterator.remove();
                    }
                } else {
                    if (next.site.isDeleted) {
                        iterator.remove();
                    }
                }
            }
            // Records that only the top part changed, so the bottom grids need no update.
            grid.needUpdateBottomGrids = false;
            grid.topGrids = topGrids;
        }
    }

    /**
     * Must run on the main thread. Preloading is started before the swap, so icon loads are
     * already requested when observers receive onChanged.
     */
    private void applyGrid(ServerGrid newGrid) {
        ThreadUtils.assertMainThread();
        preloadIcons(newGrid);
        this.grid = newGrid;
        notifyChanged();
    }

    private void preloadIcons(ServerGrid newGrid) {
        if (newGrid == null || newGrid.topGrids == null){
            return;
        }
        CacheManager sRemoteImageManager = CacheManager.getInstance();
        for (ServerSite serverSite : newGrid.topGrids) {
            if (serverSite == null){
                continue;
            }
            if (serverSite.from_type == 0) {
                if (!serverSite.isFolder()) {
                    String iconFile = "";
                    if (!serverSite.isFolder() && serverSite.site != null) {
                        iconFile = serverSite.site.iconUrl;
                    }
                    if (!TextUtils.isEmpty(iconFile)) {
                        if (isDefaultLink(iconFile)) {
                        	sRemoteImageManager.preload("file:///android_asset/" + iconFile, Bitmap.class);
                        } else {
                            sRemoteImageManager.preload(iconFile, Bitmap.class);
                        }
                    }
                }
            } else if (serverSite.from_type == 1){
                final String iconUrl = serverSite.site.iconUrl;
                sRemoteImageManager.preloadBitmap(iconUrl, new Loader2<String, Bitmap>() {
                    @Override
                    public Bitmap load(String params) {
                        String url = params;
                        Bitmap bitmap = QuicklinkUtils.getQuickLinkIcon(context, url);
                        if (bitmap == null) {
                            byte[] bytes = QuicklinkUtils.getFavIcon(context, url);
                            if (bytes != null) {
                                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                if (bitmap != null) {
                                    // The decoded favicon is saved so that a later load finds it
                                    // through getQuickLinkIcon and does not fetch the favicon
                                    // again.
                                    QuicklinkUtils.saveQuicklinkIcon(context, url, bitmap, false);
                                }
                            }
                        }
                        return bitmap;
                    }
                });
            }
        }
    }

    /*
     * 获取bottom的模块数据
     */

    public ArrayList<ServerSite> getBottomGrids() {
        // Returns the grid's own list rather than a copy, or null before the first load.
        ThreadUtils.assertMainThread();
        if (grid != null) {
            return grid.bottomGrids;
        }
        return null;
    }

    public ArrayList<ServerSite> getTopGrids() {
        ThreadUtils.assertMainThread();
        if (grid != null) {
            return grid.topGrids;
        }
        return null;
    }

    /*
     * 获取顶部展示 模块数据
     * 使用list 过滤掉用户删除的数据
     */
    public ArrayList<ServerSite> getDisplayTopGrids() {
        // Folders that contain deleted items are cloned and pruned, so the stored grid keeps its
        // deletion flags, and a folder left empty is omitted. Single sites with a null or deleted
        // item are omitted. Example: a folder of three items with one deleted appears as a
        // two-item copy, while the stored folder still has three.
        ThreadUtils.assertMainThread();
        ArrayList<ServerSite> list = new ArrayList<>();
        if (grid != null) {
            for (ServerSite grid1 : grid.topGrids) {
                if (grid1.isFolder()) {
                    if (grid1.hasDeleteItem()) {
                        // Folder.clone rebuilds the item list, so removing items from the clone
                        // does not change grid.topGrids.
                        ServerSite clone = grid1.clone();
                        if (clone != null && clone.folder != null && clone.folder.sites != null) {
                            Iterator<ServerSite.SiteItem> iterator = clone.folder.sites.iterator();
                            while (iterator.hasNext()) {
                                ServerSite.SiteItem item = iterator.next();
                                if (item == null || item.isDeleted) {
                                    iterator.remove();
                                }
                            }
                            if (clone.folder.sites.size() > 0) {
                                list.add(clone);
                            }
                        }
                    } else {
                        list.add(grid1);
                    }
                } else {
                    if (grid1.site != null && !grid1.site.isDeleted) {
                        list.add(grid1);
                    }
                }
            }
        }
        return list;
    }

    public ServerGrid getGrid() {
        ThreadUtils.assertMainThread();
        return grid;
    }

    public void refresh(final boolean forceLoad) {
        // Runs requestConfig inline when already on the IO thread, otherwise queues it there. A
        // forceLoad of true skips the database read and rebuilds from the resource.
        if (IoThreadHelper.isIoThread()) {
            requestConfig(forceLoad);
        } else {
            IoThreadHelper.postToIoThread(new Runnable() {
                @Override
                public void run() {
                    requestConfig(forceLoad);
                }
            });
        }
    }

    /*
     * 过滤掉对应应用已安装的站点
     */
    private void removeInstalledApps(ArrayList<ServerSite> allSites) {
        // Edits the list in place, removing single sites whose package is installed; folders and
        // sites without a package name are kept.
        if (allSites == null || allSites.isEmpty()) {
            return;
        }

        Iterator<ServerSite> iterator = allSites.iterator();
        while (iterator.hasNext()) {
            ServerSite site = iterator.next();
            if (site.isFolder() || site.site == null || TextUtils.isEmpty(site.site.pkgName))
                continue;

            if (AppUtils.isPackageInstalled(AppInfo.getAppContext(), site.site.pkgName)) {
                iterator.remove();
            }
        }
    }

    public void reloadDatabase() {
        // Applies the grid read from the database with needUpdateBottomGrids cleared, without
        // refetching or filtering installed apps; it does nothing if the database file is absent.
        if (!isDatabaseExists(context, "new_quick_link_v1.db")) {
            return;
        }
        LogUtil.d("QuickLinksDataProvider", "to reload database...");
        ServerGrid grid = QuickLinksDataCrudHelper.queryGrid(context);
        grid.needUpdateBottomGrids = false;
        postApplyGrid(grid);
    }

    public void fillGridFromSavedJson(ServerGrid grid) {
        String json = getAdxJson();
        QuickLinksDataCrudHelper.fillGridFromJson(json, grid);
    }

    @Override
    public void onDataUpdated() {
        // Only a change of hash saves the new hash and forces a refresh, so repeated callbacks for
        // the same data do nothing.
        String lastVersion = QuickLinkDataProvider.getInstance().getLastVersionHash(context);
        String newVersion = QuickLinkDataProvider.getInstance().getVersionHash(context);
        if (TextUtils.equals(lastVersion, newVersion))
            return;

        QuickLinkDataProvider.getInstance().saveLastVersionHash(context, newVersion);
        LogUtil.d("QuickLinksDataProvider", "onQuickLinkDataChanged...");
        refresh(true);
    }
}
