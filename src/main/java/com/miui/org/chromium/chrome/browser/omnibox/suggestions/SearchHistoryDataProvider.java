/*
 * Content provider over one SQLite table of past search inputs, plus static helpers that read and
 * clear that table through the ContentResolver. querySuggestions runs a prefix match, sorted by
 * last use and capped at ten rows, and wraps each row as a HistoryItem. requestSuggestions turns
 * those into SuggestItems and hands them to the listener. Inserts, updates, deletes and queries
 * accept only the whole-table URI, and each write that changes rows registers that URI as pending
 * with the base class. clearAll and removeByUrl drop SuggestionWrapper's last query before the
 * delete runs in the background.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import miui.globalbrowser.common.annotation.KeepAll;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common_business.provider.SQLiteContentProvider;

public class SearchHistoryDataProvider extends SQLiteContentProvider {
	@KeepAll
	public static class SuggestionInfo {
		public String site;
		public String title;
		public String url;
	}

	/**
	 * Wraps a SuggestionInfo, and its getters read that object on each call.
	 */
	public static final class HistoryItem {
		public String type;
		private SuggestionInfo info;

		public HistoryItem(SuggestionInfo i) {
			this.info = i;
		}

		public String getSite() {
			return this.info.site;
		}

		public String getTitle() {
			return this.info.title;
		}
	}

	public interface SuggestionsListener {
		void onSuggestionsReady(CharSequence charSequence, List<SuggestItem> list);
	}

	/**
	 * Set to the caller's application context on every getInstance call. requestSuggestions
	 * queries through it, so getInstance must have run first.
	 */
	private static Context appContext;
	private static SearchHistoryDataProvider instance = null;
	private static final String resultLimit = Integer.toString(10);
	private static HashMap<String, String> projectionMap = new HashMap();
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private HistoryDbHelper dbHelper;
	private SuggestionsListener suggestionsListener = null;

	static {
		// Code 152 is the whole table and 153 a single row id. The write methods and query accept
		// only 152, so row URIs are refused.
		uriMatcher.addURI("com.miui.browser.mini.searchhistory", "searchhistory", 152);
		uriMatcher.addURI("com.miui.browser.mini.searchhistory", "searchhistory/#", 153);
		projectionMap.put("_id", "_id");
	}

	/**
	 * The last query is forgotten at once on the caller's thread. The row delete runs later
	 * through TaskRunner.
	 */
	public static void clearAll(final Context context) {
		SuggestionWrapper.getInstance(context).clearLastQuery();
		ThreadUtils.execute(new Runnable() {
			public void run() {
				context.getContentResolver().delete(HistoryContract.CONTENT_URI, null, null);
			}
		});
	}

	public static void removeByUrl(final Context context, final String url) {
		SuggestionWrapper.getInstance(context).clearLastQuery();
		ThreadUtils.execute(new Runnable() {
			public void run() {
				// Removes every row whose url column equals the given string exactly.
				context.getContentResolver().delete(HistoryContract.CONTENT_URI, "url=?", new String[]{url});
			}
		});
	}

	public static SearchHistoryDataProvider getInstance(Context c) {
		appContext = c.getApplicationContext();
		if (instance == null) {
			synchronized ("SUGGESTION_THREAD") {
				if (instance == null) {
					instance = new SearchHistoryDataProvider();
				}
			}
		}
		return instance;
	}

	public static final ArrayList<HistoryItem> querySuggestions(Context context, String keyword) {
		ArrayList<HistoryItem> ret = new ArrayList();
		// The limit travels as a URI query parameter, which query passes to SQLiteQueryBuilder as
		// the LIMIT clause.
		Uri uri = HistoryContract.CONTENT_URI.buildUpon().appendQueryParameter("limit", resultLimit).build();
		// Prefix match on input: keyword "ab" matches "ab" and "abcd" but not "xab". Rows come
		// newest last_time first.
		Cursor c = context.getContentResolver().query(uri, HistoryContract.PROJECTION, "input like ?", new String[]{keyword + "%"}, "last_time DESC");
		if (c != null) {
			try {
				while (c.moveToNext()) {
					SuggestionInfo i = new SuggestionInfo();
					// Columns are read by position in HistoryContract.PROJECTION, and position 4
					// is the type. Website rows carry the site in 1 and the title in 2; other rows
					// have only a title in 1, and their site stays null.
					String type = c.getString(4);
					if ("website".equalsIgnoreCase(type)) {
						i.site = c.getString(1);
						i.title = c.getString(2);
					} else {
						i.title = c.getString(1);
					}
					HistoryItem items = new HistoryItem(i);
					items.type = type;
					ret.add(items);
				}
			} finally {
				c.close();
			}
		}
		return ret;
	}

	@Override
	public int deleteImpl(Uri uri, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		int match = uriMatcher.match(uri);
		int count = 0;
		// Only the table URI can be deleted from; a row URI with an id throws instead of deleting.
		if (match != 152) {
			throw new UnsupportedOperationException("Unknown delete URI " + uri);
		}
		count = db.delete("searchhistory", selection, selectionArgs);
		// A delete that matched no rows registers no pending URI.
		if (count > 0) {
			addPendingUri(uri);
		}
		return count;
	}

	@Override
	public SQLiteOpenHelper createDbHelper(Context context) {
		if (this.dbHelper == null) {
			this.dbHelper = new HistoryDbHelper(context);
		}
		return this.dbHelper;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insertImpl(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		// A URI that does not match yields -1 and a null return, not an exception. A database
		// failure still throws through insertOrThrow.
		long id = uriMatcher.match(uri) != 152 ? -1 : db.insertOrThrow("searchhistory", null, values);
		if (id >= 0) {
			addPendingUri(uri);
			return ContentUris.withAppendedId(uri, id);
		}
		return null;
	}

	@Override
	public int updateImpl(Uri uri, ContentValues values, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
		SQLiteDatabase db = this.dbHelper.getWritableDatabase();
		int match = uriMatcher.match(uri);
		int count = 0;
		if (match != 152) {
			throw new UnsupportedOperationException("Unknown update URI " + uri);
		}
		count = db.update("searchhistory", values, selection, selectionArgs);
		if (count > 0) {
			addPendingUri(uri);
		}
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor;
		SQLiteDatabase db = this.dbHelper.getReadableDatabase();
		int match = uriMatcher.match(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// limit and groupBy come from the URI's query parameters. They are null when absent, which
		// means no limit and no grouping.
		String limit = uri.getQueryParameter("limit");
		String groupBy = uri.getQueryParameter("groupBy");
		if (match == 152) {
			qb.setTables("searchhistory");
			cursor = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder, limit);
		} else {
			throw new UnsupportedOperationException("Unknown query URI " + uri);
		}
		// Ties the cursor to the URI, so it is told of later changes notified on that URI.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	/**
	 * Runs the query synchronously on the calling thread. With no listener set, the results are
	 * built and then dropped.
	 */
	public void requestSuggestions(CharSequence keyword) {
		List<HistoryItem> dataset = querySuggestions(appContext, keyword.toString());
		List<SuggestItem> keywords = new ArrayList();
		for (HistoryItem item : dataset) {
			keywords.add(new SuggestItem(item.getTitle(), item.getSite(), item.type));
		}
		if (this.suggestionsListener != null) {
			this.suggestionsListener.onSuggestionsReady(keyword, keywords);
		}
	}

	public void setSuggestionsListener(SuggestionsListener l) {
		if (this.suggestionsListener != l) {
			this.suggestionsListener = l;
		}
	}
}
