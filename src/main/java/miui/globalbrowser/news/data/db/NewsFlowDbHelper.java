/*
 * Opens the news_flow.db SQLite file at schema version 1, with the single table news_flow_item
 * that caches feed items. Column names must match what NewsItemParser reads and what callers put
 * into ContentValues.
 */
package miui.globalbrowser.news.data.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class NewsFlowDbHelper extends NewsDbHelperBase {
    public NewsFlowDbHelper(Context context) {
        // The null factory makes SQLite use its default cursor.
        super(context, "news_flow.db", null, 1);
    }

    private void dropAll(SQLiteDatabase db) {
        Log.w("NewsFlowDb", "dropAll");
        // IF EXISTS lets this run even when the table was never created.
        db.execSQL("DROP TABLE IF EXISTS news_flow_item");
    }

    @Override
    protected void createTables(SQLiteDatabase db) {
        // _id is AUTOINCREMENT, so each insert gets a new positive row id. NewsFlowTracker depends
        // on that id to report success.
        db.execSQL("CREATE TABLE IF NOT EXISTS news_flow_item (_id INTEGER PRIMARY KEY AUTOINCREMENT,traceId TEXT,type TEXT,title TEXT,imgs TEXT,imgCount INTEGER,url TEXT,playUrl TEXT,source TEXT,sourceIcon TEXT,layout INTEGER,playModel INTEGER,playType INTEGER,duration INTEGER,timestamp TEXT,extra TEXT,channel TEXT,channelId TEXT,is_ad INTEGER,is_visited INTEGER,is_exposed INTEGER,content_id TEXT,rec_id TEXT,img_width INTEGER,img_height INTEGER,like_count INTEGER,view_count INTEGER,comment_count INTEGER,tag TEXT,share_url TEXT,card_style INTEGER,card_docs TEXT,is_liked INTEGER,nativeUrl TEXT,cpId TEXT,title_icon TEXT,read_more_title TEXT,is_hot INTEGER,common_report_id TEXT,mediation_tagid TEXT,score TEXT,category TEXT,duration_text TEXT,metadata TEXT,like_type INTEGER,channel_link TEXT,layout_card_style INTEGER);");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
    }

    /**
     * Runs when the stored version is above 1. The table is dropped and created again empty, so
     * every cached item is lost.
     */
    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onDowngrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        dropAll(sQLiteDatabase);
        onCreate(sQLiteDatabase);
    }
}
