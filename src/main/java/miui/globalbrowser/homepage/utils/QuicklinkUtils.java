/*
 * Validates quick-link URLs, checks the quick-links provider for duplicates, and loads and stores
 * each link's icon. Icons are kept as PNG files in the versionable image folder, named by the
 * URL's hashCode(), with favicon blobs in the images provider as a fallback source.
 * getQuickLinkIconFromAllSource tries the file first, then the database, on the io scheduler. A
 * bitmap read from the database is also written to the icon file, so later lookups find it there.
 */
package miui.globalbrowser.homepage.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ParseException;
import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import miui.globalbrowser.common.util.BitmapUtil;
import android.net.WebAddress;
import miui.globalbrowser.common_business.constants.Constants;
import miui.globalbrowser.common_business.constants.BrowserContract;
import miui.globalbrowser.common_business.transaction.Interface.IQuickLinkFaviconUpdated;
import miui.globalbrowser.common_business.transaction.proxy.BrowserProviderProxy;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.intent.IoThreadHelper;
import miui.globalbrowser.common_business.utils.ShortcutUtil;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common_business.intent.UrlUtils;
import miui.globalbrowser.homepage.R;
import miui.globalbrowser.homepage.provider.QuickLinksVersionableData;

public class QuicklinkUtils {
    /**
     * Returns the URL unchanged when it starts with "javascript:" or has a scheme the provider
     * accepts. It returns null when smartUrlFilter rejects the URL, when it has any other scheme
     * prefix, or when WebAddress cannot parse it or finds no host. Otherwise it returns
     * WebAddress's rebuilt string. The filtered value only acts as a gate and is never returned.
     */
    public static String validateUrl(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return null;
        }
        context.getResources();
        String smartUrlFilter = UrlUtils.smartUrlFilter(url, false);
        if (smartUrlFilter == null) {
            return null;
        }
        if (url.toLowerCase().startsWith("javascript:") || BrowserProviderProxy.getInstance().urlHasAcceptableScheme(url)) {
            return url;
        } else if (UrlUtils.getSchemePrefix(url) != null) {
            return null;
        } else {
            try {
                WebAddress webAddress = new WebAddress(url);
                if (TextUtils.isEmpty(webAddress.getHost())) {
                    return null;
                }
                return webAddress.toString();
            } catch (ParseException unused) {
                return null;
            }
        }
    }

    /**
     * Returns true when some non-deleted row other than the one being edited has a link_url
     * similar to the stripped URL. A first query finds the edited row's _id and a second query
     * looks for matches that exclude it.
     */
    public static boolean checkSameQuicklink(Context context, String url, boolean isEdit, String oldUrl) {
        String stripUrl = UrlUtils.stripUrl(url);
        Cursor cursor = null;
        try {
            // When editing, the entry being edited is excluded from the duplicate check
            long excludedId = 0;
            if (isEdit && oldUrl != null) {
                String strippedOldUrl = UrlUtils.stripUrl(oldUrl);
                // A trailing slash is dropped before URL-encoding, so "a.com/" becomes "a.com" and
                // also matches stored forms without the slash. The encoded text is spliced into
                // the LIKE pattern, not bound as an argument.
                String encodedOldUrl = URLEncoder.encode(strippedOldUrl.endsWith("/")
                        ? strippedOldUrl.substring(0, strippedOldUrl.length() - 1) : strippedOldUrl, "utf-8");
                // The old URL matches either exactly in stripped form or as an encoded substring.
                // Only the first matching row's _id is excluded.
                cursor = context.getContentResolver().query(Constants.QuickLinksDatabaseHelper.QUICKLINK_URI, new String[]{"_id"}, "(link_url=? or link_url LIKE '%" + encodedOldUrl + "%') and is_deleted =?", new String[]{strippedOldUrl, "0"}, null, null);
                if (cursor.moveToFirst()) {
                    excludedId = cursor.getLong(0);
                }
            }
            // The first cursor is closed here because the variable is reused. The finally block
            // only sees the last cursor.
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            // The patterns match a URL that ends with stripUrl, or stripUrl followed by exactly
            // one character (with or without a prefix), or stripUrl followed by the literal "/?"
            // and anything, or an exact match. With excludedId left at 0, the _id clause excludes
            // no row with a positive id.
            cursor = context.getContentResolver().query(Constants.QuickLinksDatabaseHelper.QUICKLINK_URI, new String[]{"link_url"}, "(link_url LIKE ? or link_url LIKE ? or link_url LIKE ? or link_url LIKE ? or link_url = ? ) and is_deleted =? and _id != ?", new String[]{"%" + stripUrl, "%" + stripUrl + "_", stripUrl + "_", "%" + stripUrl + "/?%", stripUrl, "0", String.valueOf(excludedId)}, null, null);
            return cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static byte[] getFavIcon(Context context, String url) {
        if (context == null || TextUtils.isEmpty(url)) {
            return null;
        }
        Cursor cursor = null;
        try {
            // AND binds tighter than OR, so the non-null favicon test applies only to the prefix
            // match. An exact url_key row with a null blob yields null.
            cursor = context.getContentResolver().query(BrowserContract.ImagesContract.uri, new String[]{"favicon"}, "url_key=? OR url_key like ? AND favicon is not null", new String[]{url, url + "%"}, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            byte[] bArr = cursor.getBlob(0);
            // Icons larger than 32 KB are downsampled and re-encoded as PNG
            if (bArr != null && bArr.length / 1024 > 32) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Integer division runs before the square root. A 200 KB icon gives 200/32 = 6,
                // sqrt(6) ≈ 2.45, ceil 3. That sample size divides each side by 3, so the pixel
                // count drops to about a ninth.
                options.inSampleSize = (int) Math.ceil(Math.sqrt((bArr.length / 1024) / 32));
                Bitmap decodeByteArray = BitmapFactory.decodeByteArray(bArr, 0, bArr.length, options);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                decodeByteArray.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                return byteArrayOutputStream.toByteArray();
            }
            return bArr;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Posts the save to the IO thread with listener notification on.
     */
    public static void saveQuicklinkIconOnIOThread(final Context context, final String url, final Bitmap bitmap) {
        IoThreadHelper.postToIoThread(new Runnable() {
            @Override
            public void run() {
                QuicklinkUtils.saveQuicklinkIcon(context, url, bitmap);
            }
        });
    }

    public static void saveQuicklinkIcon(Context context, String url, Bitmap bitmap) {
        saveQuicklinkIcon(context, url, bitmap, true);
    }

    /**
     * When no bitmap is given, it falls back to the stored favicon. Icons under 64 px on both
     * sides go through createShortcutIcon. The result is scaled to quicklink_icon_size and written
     * as a PNG. The UI-thread callback is posted whenever notifyListeners is true, even if the
     * write failed.
     */
    public static void saveQuicklinkIcon(Context context, final String url, Bitmap bitmap, boolean notifyListeners) {
        byte[] favIcon;
        if (bitmap == null && (favIcon = getFavIcon(context, url)) != null) {
            bitmap = BitmapFactory.decodeByteArray(favIcon, 0, favIcon.length);
        }
        if (bitmap == null) {
            return;
        }
        if (bitmap.getWidth() < 64 && bitmap.getHeight() < 64) {
            bitmap = ShortcutUtil.createShortcutIcon(context, bitmap);
        }
        Bitmap scaledBitmap = BitmapUtil.scaledBitmap(bitmap, context.getResources().getDimensionPixelSize(R.dimen.quicklink_icon_size));
        FileOutputStream fileOutputStream = null;
        try {
            // The file name is the decimal hashCode of the URL, which can be negative. URLs with
            // equal hashes share one file. getQuickLinkIcon builds the same path, so both must
            // change together.
            File file = new File(QuickLinksVersionableData.getInstance().getVersionableImageFileFolder(context).getAbsolutePath() + File.separator + url.hashCode());
            fileOutputStream = new FileOutputStream(file);
            scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (notifyListeners) {
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ObserverManager.getCallBackInterface(IQuickLinkFaviconUpdated.class).onReceivedFavicon(url);
                }
            });
        }
    }

    /**
     * Returns null when the file is missing, when decodeFile cannot decode it, or when building
     * the path throws.
     */
    public static Bitmap getQuickLinkIcon(Context context, String url) {
        try {
            File file = new File(QuickLinksVersionableData.getInstance().getVersionableImageFileFolder(context).getAbsolutePath() + File.separator + url.hashCode());
            if (file.exists()) {
                return BitmapFactory.decodeFile(file.getPath());
            }
            return null;
        } catch (Exception unused) {
            return null;
        }
    }

    public static Single<Bitmap> getQuickLinkIconFromAllSource(final Context context, final String url) {
        // concat subscribes to the database source only after the file source completes without
        // emitting. firstOrError fails with NoSuchElementException when neither yields a bitmap.
        return Observable.concat(getQuickLinkIconFromFile(context, url), getQuickLinkIconFromDB(context, url)).firstOrError().subscribeOn(Schedulers.io());
    }

    /**
     * Emits at most one bitmap, then completes. An empty result lets the next source in a concat
     * run.
     */
    public static Observable<Bitmap> getQuickLinkIconFromFile(final Context context, final String url) {
        return Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> observableEmitter) throws Exception {
                Bitmap quickLinkIcon = QuicklinkUtils.getQuickLinkIcon(context, url);
                if (quickLinkIcon != null) {
                    observableEmitter.onNext(quickLinkIcon);
                }
                observableEmitter.onComplete();
            }
        });
    }

    /**
     * A decoded favicon is first cached to the icon file, so the file source can serve it next
     * time, and is then emitted.
     */
    public static Observable<Bitmap> getQuickLinkIconFromDB(final Context context, final String url) {
        return Observable.create(new ObservableOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(ObservableEmitter<Bitmap> observableEmitter) throws Exception {
                byte[] favIcon = QuicklinkUtils.getFavIcon(context, url);
                if (favIcon != null) {
                    Bitmap decodeByteArray = BitmapFactory.decodeByteArray(favIcon, 0, favIcon.length);
                    if (decodeByteArray != null) {
                        // Listeners are not notified, because the caller receives the bitmap
                        // through this stream.
                        QuicklinkUtils.saveQuicklinkIcon(context, url, decodeByteArray, false);
                        observableEmitter.onNext(decodeByteArray);
                    }
                }
                observableEmitter.onComplete();
            }
        });
    }
}
