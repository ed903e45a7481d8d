/*
 * Static helpers over the browser provider's bookmark table, plus URL checks, the default icon, a
 * live bookmark-state stream and navigation from a bookmark list. Pages are rows with folder = 0
 * found by url; folders are rows with folder = 1 found by title within a parent. Every query
 * closes its cursor in a finally block, including on early return. The last three methods are
 * plain aliases of isBookmarked, getDefaultFavicon and observeBookmarkChanges.
 */
package com.miui.org.chromium.chrome.browser.external;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.bookmark.BookmarkContentActivity;
import com.miui.org.chromium.chrome.browser.bookmark.UrlOpener;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common_business.constants.BrowserContract;
import miui.globalbrowser.common_business.intent.UrlUtils;

/**
 * The bookmark operations on the browser provider: look a page up, add, rename, move and delete
 * it. Folders and pages share one table; folder 1 is the root.
 */
public class BookmarkDatabase {
    /** Request code of the folder screen opened from the bookmark list. */
    public static final int REQUEST_OPEN_FOLDER = 1;

    private static final String[] ACCEPTABLE_SCHEMES = {
            "http:", "https:", "about:", "data:", "javascript:", "file:", "content:", "rtsp:"
    };

    private static Uri bookmarksUri() {
        return BrowserContract.BookmarksContract.uri;
    }

    /** The id of the page bookmark with this URL, or -1 when the URL isn't bookmarked. */
    public static long getBookmarkId(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return -1;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(bookmarksUri(), new String[]{"_id"},
                    "url = ? AND folder = 0", new String[]{url}, null);
            // If several page rows share the URL, the first one the provider returns is used; a
            // null context or empty URL also gives -1.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    public static boolean isBookmarked(Context context, String url) {
        return getBookmarkId(context, url) != -1;
    }

    public static boolean isBookmarked(String url) {
        // Uses the app-wide context from GlobalContext, for callers that hold none.
        return isBookmarked(GlobalContext.getContext(), url);
    }

    /**
     * Whether parent already holds a folder named title (isFolder) or a page with url, other than
     * the row excludeId.
     */
    public static boolean bookmarkExists(Context context, String title, String url, long parent,
            boolean isFolder, long excludeId) {
        String where = isFolder ? "folder = 1 AND title = ?" : "folder = 0 AND url = ?";
        // Argument order must follow the placeholders: the title or url, then parent, then
        // excludeId. Pages are compared by url only and folders by title only, so a page with
        // another title still counts as a duplicate.
        String[] args = {isFolder ? title : url, String.valueOf(parent), String.valueOf(excludeId)};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(bookmarksUri(), new String[]{"_id"},
                    where + " AND parent = ? AND _id != ?", args, null);
            return cursor != null && cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Adds a page (or a folder) under parent; thumbnail may be null. */
    public static boolean addBookmark(Context context, boolean isFolder, String url, String title,
            Bitmap thumbnail, long parent) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("url", url);
        values.put("folder", isFolder ? 1 : 0);
        values.put("parent", parent);
        if (thumbnail != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 is ignored; the bytes go into the
            // thumbnail column.
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
            values.put("thumbnail", out.toByteArray());
        }
        try {
            // A null insert result and an IllegalStateException both report false; other
            // exceptions still reach the caller.
            return context.getContentResolver().insert(bookmarksUri(), values) != null;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public static boolean updateBookmark(Context context, long id, String url, String title) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("title", title);
        // Overwrites both url and title of row id; an id with no row updates nothing and returns
        // false.
        return context.getContentResolver().update(ContentUris.withAppendedId(bookmarksUri(), id),
                values, null, null) > 0;
    }

    /** Deletes the bookmark id (a folder with what it holds); without an id, the page with url. */
    public static void deleteBookmark(Context context, ContentResolver resolver, String url, long id) {
        // An id above 0 wins and url is ignored; otherwise every page row with that exact url
        // goes, never a folder; with neither, nothing is deleted.
        if (id > 0) {
            resolver.delete(ContentUris.withAppendedId(bookmarksUri(), id), null, null);
        } else if (!TextUtils.isEmpty(url)) {
            resolver.delete(bookmarksUri(), "url = ? AND folder = 0", new String[]{url});
        }
    }

    /** The URL as typed, repaired, when it is one a bookmark can hold; else "". */
    public static String getValidUrl(String url) {
        String fixed = UrlUtils.fixUrl(url);
        if (TextUtils.isEmpty(fixed) || !urlHasAcceptableScheme(fixed)) {
            // The empty string stands for refused, both when fixUrl yields nothing and when the
            // scheme isn't in ACCEPTABLE_SCHEMES.
            return "";
        }
        return fixed;
    }

    public static boolean urlHasAcceptableScheme(String url) {
        if (url == null) {
            return false;
        }
        // Locale.US keeps the lowercasing fixed: under a Turkish locale FILE: would become a
        // dotless-i string and fail the file: prefix.
        String lower = url.toLowerCase(Locale.US);
        for (String scheme : ACCEPTABLE_SCHEMES) {
            if (lower.startsWith(scheme)) {
                return true;
            }
        }
        return false;
    }

    /** The icon shown for a bookmark or history page that has none. */
    public static Drawable getDefaultFavicon(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.bookmark_default_favicon);
    }

    /**
     * For each URL the subject gives, whether it is bookmarked, and again whenever the bookmarks
     * change; delivered on the main thread.
     */
    public static Observable<Boolean> observeBookmarkChanges(Context context, Observable<String> urls) {
        // The long-lived observers hold the application context instead of the caller's context.
        final Context appContext = context.getApplicationContext();
        // switchMap disposes the previous URL's stream when a new URL arrives, which runs its
        // cancellable, so only the latest URL's observer stays registered; for a then b, a's
        // observer is removed before b's state is sent.
        return urls.switchMap(url -> Observable.<Boolean>create(emitter -> {
            ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    emitter.onNext(isBookmarked(appContext, url));
                }
            };
            // true also reports changes to URIs below the bookmarks URI.
            appContext.getContentResolver().registerContentObserver(bookmarksUri(), true, observer);
            emitter.setCancellable(() -> appContext.getContentResolver().unregisterContentObserver(observer));
            // The first value is computed at subscribe, on an io thread; later ones come from
            // onChange on the main looper, and observeOn delivers all of them on the main thread.
            emitter.onNext(isBookmarked(appContext, url));
        }).subscribeOn(Schedulers.io())).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Opens the folder id, named name, in the folder screen; a page picked there comes back to
     * activity under REQUEST_OPEN_FOLDER. extras, when given, go with it.
     */
    public static void openFolder(long id, String name, Activity activity, Bundle extras) {
        Intent intent = new Intent(activity, BookmarkContentActivity.class);
        // The caller's extras are copied, and the three keys below overwrite any of the same name
        // in them.
        Bundle bundle = extras != null ? new Bundle(extras) : new Bundle();
        bundle.putString("type", "load_folder_content");
        bundle.putString("folder_name", name);
        bundle.putString("folder_uri",
                ContentUris.withAppendedId(BrowserContract.BookmarksContract.folderUri, id).toString());
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, REQUEST_OPEN_FOLDER);
    }

    /**
     * Opens the bookmarked page url in the browser: through the activity when it opens URLs
     * itself, else in this app's browser screen. extras, when given, go with it.
     */
    public static void openLink(long id, String url, Activity activity, Bundle extras) {
        // An activity that opens URLs itself gets only the URL; extras are not passed on that
        // path.
        if (activity instanceof UrlOpener) {
            ((UrlOpener) activity).openUrl(url);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Restricting the intent to this package keeps another app from handling the VIEW intent.
        intent.setPackage(activity.getPackageName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        activity.startActivity(intent);
    }

    public static boolean isBookmarkExists(Context context, String url) {
        return isBookmarked(context, url);
    }

    public static Drawable getDefaultIcon(Context context) {
        return getDefaultFavicon(context);
    }

    public static Observable<Boolean> observeBookmarkState(Context context, Observable<String> urls) {
        return observeBookmarkChanges(context, urls);
    }
}
