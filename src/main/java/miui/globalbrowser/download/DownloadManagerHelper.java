/*
 * Looks up a single download row by id through the content resolver and turns it into a
 * DownloadItems.DownloadItem, either by building a new item or by refreshing fields of an existing
 * one. Both paths share one query and a set of column indexes that are resolved from the first
 * usable cursor and then cached for all later queries. Access goes through a lazily created
 * process-wide instance that keeps only the application context. Each cursor is opened and closed
 * within the call that uses it.
 */
package miui.globalbrowser.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

public class DownloadManagerHelper {

	private static final String NAME = DownloadManagerHelper.class.getName();
	/**
	 * Created on the first getInstance call; later calls return it whatever context they pass.
	 */
	private static DownloadManagerHelper mInstance = null;
	Context mContext;
	Cursor mCursor = null;
	/**
	 * Set by getColumnIds once every index is resolved and never cleared, so indexes are looked up
	 * only once per instance.
	 */
	boolean mColumnIdSeted = false;
	private int mTitleColumnId;
	private int mMediaTypeColumnId;
	private int mDateColumnId;
	private int mLocalUriColumnId;
	private int mTotalBytesColumnId;
	private int mCurrentSizeColumnId;
	private int mFileNameColumnId;
	private int mStatusColumnId;

	private DownloadManagerHelper(Context context) {
		mContext = context.getApplicationContext();
		mColumnIdSeted = false;
	}

	/**
	 * A null or closed cursor leaves the flag false, so the next query tries again.
	 * getColumnIndexOrThrow throws IllegalArgumentException for a missing column, and the callers
	 * catch only SQLiteException.
	 */
	private void getColumnIds(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			mStatusColumnId = cursor
					.getColumnIndexOrThrow("status");
			mLocalUriColumnId = cursor
					.getColumnIndexOrThrow("localuri");
			mMediaTypeColumnId = cursor
					.getColumnIndexOrThrow("mimetype");
			mFileNameColumnId = cursor
					.getColumnIndexOrThrow("filename");
			mCurrentSizeColumnId = cursor
					.getColumnIndexOrThrow("downloadedsize");
			// The title index comes from the same filename column as mFileNameColumnId.
			mTitleColumnId = cursor
					.getColumnIndexOrThrow("filename");
			mTotalBytesColumnId = cursor
					.getColumnIndexOrThrow("totalsize");
			mDateColumnId = cursor
					.getColumnIndexOrThrow("update_time");
			mColumnIdSeted = true;
		}
	}

	/**
	 * The id is passed as a bound argument for _id, so the result holds at most the one matching
	 * row; the resolver may return null.
	 */
	private Cursor getDownloadItemCursor(long download_id) {
		String selection = "_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(download_id) };

		return mContext.getContentResolver().query(
				DownloadStorageItem.CONTENT_URI,
				DownloadStorageItem.PROJECTION_DOWNLOADINFO, selection,
				selectionArgs, null, null);
	}

	/**
	 * Returns a new item filled from the matching row, or null when the query gives no cursor or
	 * no row, or throws SQLiteException; the cursor is closed in finally either way.
	 */
	public DownloadItems.DownloadItem getDownloadItem(long download_id) {
		Cursor cursor = null;
		DownloadItems.DownloadItem item = null;
		try {
			cursor = getDownloadItemCursor(download_id);
			if (cursor != null && !cursor.isClosed()) {
				if (!mColumnIdSeted) {
					getColumnIds(cursor);
				}

				if (mColumnIdSeted && cursor.moveToFirst()) {
					item = new DownloadItems.DownloadItem();
					item.download_id = download_id;
					item.media_type = cursor.getString(mMediaTypeColumnId);
					item.update_time = cursor.getLong(mDateColumnId);
					item.title = cursor.getString(mTitleColumnId);
					item.size = cursor.getLong(mTotalBytesColumnId);
					item.status = cursor.getInt(mStatusColumnId);
					item.curr_size = cursor.getLong(mCurrentSizeColumnId);
					item.local_uri = cursor.getString(mLocalUriColumnId);
					// file_name is derived from the filename and localuri columns rather than read
					// directly.
					item.file_name = DownloadManagerUtil
							.getDownloadLocalFilePath(cursor, mFileNameColumnId,
									mLocalUriColumnId);
					item.filter_type = getFilterType(item.media_type);
				}
			}
		} catch (SQLiteException sqlEx) {
			item = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return item;
	}

	/**
	 * Maps a MIME type to a category by prefix: video/mp4 gives video, while null, empty or an
	 * unmatched type such as font/woff gives others.
	 */
	private String getFilterType(String type) {
		String filter = "others";
		if (TextUtils.isEmpty(type)) {
			filter = "others";
		} else {
			if (type.startsWith("application"))
				filter = "application";
			else if (type.startsWith("video"))
				filter = "video";
			else if (type.startsWith("text"))
				filter = "text";
			else if (type.startsWith("image"))
				filter = "image";
			else if (type.startsWith("audio"))
				filter = "audio";
		}
		return filter;
	}

	/**
	 * Refreshes the item in place: title is filled only when empty, and local_uri, file_name and
	 * filter_type are left as they are. A missing row leaves the item unchanged, and an
	 * SQLiteException is only logged, keeping any fields already written.
	 */
	public void updateDownloadItem(DownloadItems.DownloadItem item) {
		if (item == null)
			return;
		Cursor cursor = null;
		try {
			cursor = getDownloadItemCursor(item.download_id);
			if (cursor != null && !cursor.isClosed()) {
				if (!mColumnIdSeted)
					getColumnIds(cursor);
				if (mColumnIdSeted ) {
					if (cursor.moveToFirst()) {
						if (TextUtils.isEmpty(item.title)) {
							item.title = cursor.getString(mTitleColumnId);
						}
						item.media_type = cursor.getString(mMediaTypeColumnId);
						item.update_time = cursor.getLong(mDateColumnId);
						
						item.status = cursor.getInt(mStatusColumnId);
						item.curr_size = cursor.getLong(mCurrentSizeColumnId);
						item.size = cursor.getLong(mTotalBytesColumnId);
					}
				} 
			}
		} catch (SQLiteException sqlEx) {
			Log.e(NAME, "updateDownloadItem " + sqlEx);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	/**
	 * Double-checked creation locks on the class-name constant, so only one caller builds the
	 * instance.
	 */
	public static DownloadManagerHelper getInstance(Context context) {
		if (mInstance == null) {
			synchronized (NAME) {
				if (mInstance == null) {
					mInstance = new DownloadManagerHelper(context);
				}
			}
		}
		return mInstance;
	}

}
