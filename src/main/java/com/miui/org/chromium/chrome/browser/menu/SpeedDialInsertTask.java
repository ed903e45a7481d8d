/*
 * Inserts a user-added, deletable, non-recommended site row built from the task's title and URL,
 * then has the quick links provider reload its database.
 */
package com.miui.org.chromium.chrome.browser.menu;

import miui.globalbrowser.homepage.provider.QuickLinksDataProvider;
import miui.globalbrowser.homepage.provider.ServerSite;
import miui.globalbrowser.homepage.quicklinks.QuickLinksDataCrudHelper;

class SpeedDialInsertTask implements Runnable {
    final SpeedDialAddTask task;

    SpeedDialInsertTask(SpeedDialAddTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        ServerSite item = new ServerSite();
        item.site = new ServerSite.SiteItem();
        item.grid_type = ServerSite.GridType.SITE;
        item.site.rec = false;
        item.site.allowDelete = true;
        item.recommend_app = false;
        item.site.recommended = false;
        // The id is an underscore followed by the current epoch milliseconds.
        item.site.siteId = "_" + System.currentTimeMillis();
        item.site.name = task.title;
        item.site.linkUrl = task.url;
        item.site.siteType = 1;
        item.from_type = 1;
        item.site.sortOrder = 0;
        int count = QuickLinksDataCrudHelper.countNonRecommended(task.context);
        // When the site count is negative, nothing is inserted.
        if (count < 0) {
            return;
        }
        // The new site goes one past the count of non-recommended sites, so with 4 existing it is
        // added at 5.
        QuickLinksDataCrudHelper.addSite(task.context, item, count + 1);
        QuickLinksDataProvider.getInstance(task.context).reloadDatabase();
    }
}
