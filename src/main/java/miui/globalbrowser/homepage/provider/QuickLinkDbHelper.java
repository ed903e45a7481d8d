/*
 * Owns the SQLite database holding the home page quick-link grid in a single homepage_quick table
 * at schema version 3. A fresh install gets the full table from onCreate; older databases are
 * brought forward by adding columns in onUpgrade, while a downgrade discards the table and
 * recreates it. The readable and writable getters pass any open failure to logError before
 * rethrowing it, so callers still see the original error.
 */
package miui.globalbrowser.homepage.provider;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class QuickLinkDbHelper extends SQLiteOpenHelper {
    /**
     * Kept only so it can be passed to logError when opening the database fails.
     */
    private final Context context;

    public QuickLinkDbHelper(Context context, DatabaseErrorHandler errorHandler) {
        // Schema version 3: a database stored at a lower version runs onUpgrade, one at a higher
        // version runs onDowngrade.
        super(context, "new_quick_link_v1.db", null, 3, errorHandler);
        this.context = context;
    }

    public static void logError(Context context, String message, Throwable th) {
    }

    /**
     * Adds the two tracking URL columns, which databases at versions 1 and 2 lack.
     */
    private void addTrackingColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE homepage_quick ADD imp_tracking_url TEXT ");
        db.execSQL("ALTER TABLE homepage_quick ADD click_tracking_url TEXT ");
    }

    /**
     * Adds the grid type, site type and four folder columns, which only version 1 databases lack;
     * the red-point column is NOT NULL DEFAULT 0, so existing rows get 0.
     */
    private void addFolderColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE homepage_quick ADD grid_type INTEGER ");
        db.execSQL("ALTER TABLE homepage_quick ADD site_type INTEGER ");
        db.execSQL("ALTER TABLE homepage_quick ADD folder_id TEXT ");
        db.execSQL("ALTER TABLE homepage_quick ADD folder_name TEXT ");
        db.execSQL("ALTER TABLE homepage_quick ADD folder_site_position INTEGER ");
        db.execSQL("ALTER TABLE homepage_quick ADD folder_site_red_point INTEGER NOT NULL DEFAULT 0");
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        try {
            return super.getReadableDatabase();
        } catch (Throwable throwable) {
            logError(this.context, "quick_links_db_error_get_readable", throwable);
            throw throwable;
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        try {
            return super.getWritableDatabase();
        } catch (Throwable throwable) {
            logError(this.context, "quick_links_db_error_get_writable", throwable);
            throw throwable;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
        // Already includes the folder and tracking columns, so a freshly created table needs no
        // onUpgrade steps.
        sQLiteDatabase.execSQL(
                "CREATE TABLE IF NOT EXISTS homepage_quick (_id INTEGER PRIMARY KEY AUTOINCREMENT, site_id TEXT, from_type INTEGER, name TEXT, pkg_name TEXT, link_url TEXT, link_type INTEGER, icon_url TEXT, local_position INTEGER, app_position INTEGER, red_point INTEGER NOT NULL DEFAULT 0, recommend_app INTEGER, user_position INTEGER, is_deleted INTEGER NOT NULL DEFAULT 0, allow_delete INTEGER NOT NULL DEFAULT 0, modified INTEGER NOT NULL DEFAULT 0, version INTEGER NOT NULL DEFAULT 1, sourceId TEXT, sourceTag TEXT, grid_type INTEGER, site_type INTEGER, folder_id TEXT, folder_name TEXT, folder_site_position INTEGER, folder_site_red_point INTEGER NOT NULL DEFAULT 0, imp_tracking_url TEXT, click_tracking_url TEXT );");
    }

    @Override
    public void onDowngrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        // Dropping the table discards all saved quick links before the version 3 schema is
        // recreated empty.
        sQLiteDatabase.execSQL("DROP TABLE IF EXISTS homepage_quick");
        sQLiteDatabase.execSQL(
                "CREATE TABLE IF NOT EXISTS homepage_quick (_id INTEGER PRIMARY KEY AUTOINCREMENT, site_id TEXT, from_type INTEGER, name TEXT, pkg_name TEXT, link_url TEXT, link_type INTEGER, icon_url TEXT, local_position INTEGER, app_position INTEGER, red_point INTEGER NOT NULL DEFAULT 0, recommend_app INTEGER, user_position INTEGER, is_deleted INTEGER NOT NULL DEFAULT 0, allow_delete INTEGER NOT NULL DEFAULT 0, modified INTEGER NOT NULL DEFAULT 0, version INTEGER NOT NULL DEFAULT 1, sourceId TEXT, sourceTag TEXT, grid_type INTEGER, site_type INTEGER, folder_id TEXT, folder_name TEXT, folder_site_position INTEGER, folder_site_red_point INTEGER NOT NULL DEFAULT 0, imp_tracking_url TEXT, click_tracking_url TEXT );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        // Steps depend on the starting version: from 1, folder then tracking columns; from 2, only
        // tracking columns. A version 1 database moving to 3 therefore gains all eight columns,
        // and any other starting version adds nothing.
        if (i == 1) {
            addFolderColumns(sQLiteDatabase);
            addTrackingColumns(sQLiteDatabase);
        } else if (i == 2) {
            addTrackingColumns(sQLiteDatabase);
        }
    }
}
