/*
 * Loads images into views or bitmaps through Glide with a common set of request options. Each
 * display call first checks that the view's context can still host a request. It then builds
 * options with an 8000 ms timeout, optional placeholder and error images, and an optional applier
 * that adds a circle or rounded-corner transformation using Glide's bitmap pool. Overloads taking
 * resource ids treat -1 as "no image". The synchronous loaders block on Glide's future and return
 * null when the context is not usable.
 */
package miui.globalbrowser.common.img;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.request.RequestOptions;

import java.util.concurrent.ExecutionException;

public class ImageUtils {

    /**
     * The circle applier holds no state, so one shared instance serves every circle request.
     */
    private static final CircleOptionsApplier CIRCLE_OPTIONS_APPLIER = new CircleOptionsApplier();

    /**
     * The private constructor means only classes nested in ImageUtils can extend this, limiting
     * appliers to the circle and corner variants.
     */
    public static abstract class OptionsApplier {
        private OptionsApplier() {
        }

        /**
         * Returns the options with a transformation added; the pool is passed on so the
         * transformation can reuse bitmaps.
         */
        abstract RequestOptions apply(BitmapPool bitmapPool, RequestOptions options);
    }

    public static class CornerOptionsApplier extends OptionsApplier {
        private float mCornerRadius;

        public CornerOptionsApplier(float cornerRadius) {
            this.mCornerRadius = cornerRadius;
        }

        /**
         * Leaves the radius at 0, which CropRoundTransformation replaces with 20.
         */
        public CornerOptionsApplier() {
        }

        @Override
        RequestOptions apply(BitmapPool bitmapPool, RequestOptions options) {
            // Creates a new transformation per request, bound to the pool of the context being
            // loaded for.
            return options.transform(new CropRoundTransformation(bitmapPool, mCornerRadius));
        }
    }

    public static class CircleOptionsApplier extends OptionsApplier {
        @Override
        RequestOptions apply(BitmapPool bitmapPool, RequestOptions options) {
            return options.transform(new CropCircleTransformation(bitmapPool));
        }
    }

    private static RequestOptions apply(Context context, RequestOptions options, Drawable placeholder, Drawable error,
                                        OptionsApplier applier) {
        // Drawables are set unconditionally, including null values; only the applier is optional.
        RequestOptions apply = options.timeout(8000).placeholder(placeholder).error(error);
        if (applier != null) {
            return applier.apply(Glide.get(context).getBitmapPool(), apply);
        } else {
            return apply;
        }
    }

    private static RequestOptions apply(Context context, RequestOptions options, int placeholder, int error,
                                        OptionsApplier applier) {
        RequestOptions apply = options.timeout(8000);
        // -1 marks an absent resource, so placeholder and error are only set when a real id is
        // given.
        if (placeholder != -1) {
            apply = apply.placeholder(placeholder);
        }
        if (error != -1) {
            apply = apply.error(error);
        }
        if (applier != null) {
            return applier.apply(Glide.get(context).getBitmapPool(), apply);
        } else {
            return apply;
        }
    }

    public static void displayImage(String url, ImageView img) {
        // Uses no placeholder, no error image and no transformation.
        displayImage(url, img, -1);
    }

    public static void displayImage(String url, ImageView img, int placeholderRes) {
        displayImage(url, img, placeholderRes, -1, null);
    }

    public static void displayImage(String url, ImageView img, Drawable placeholder, Drawable error,
                                    OptionsApplier optionsApplier) {
        // An unusable context ends the call silently without starting a load.
        if (!isValidContextForGlide(img.getContext())) {
            return;
        }

        RequestOptions options = new RequestOptions();
        options = apply(img.getContext(), options, placeholder, error, optionsApplier);
        // Glide.with(img) scopes the request to the view's host, and into(img) replaces any
        // earlier request on the same view.
        Glide.with(img).load(url).apply(options).into(img);
    }

    public static void displayImage(String url, ImageView img, int placeholderRes, int errorRes,
                                    OptionsApplier optionsApplier) {
        if (!isValidContextForGlide(img.getContext())) {
            return;
        }

        RequestOptions options = new RequestOptions();
        options = apply(img.getContext(), options, placeholderRes, errorRes, optionsApplier);
        Glide.with(img).load(url).apply(options).into(img);
    }

    public static void displayCornerImage(String url, ImageView img, int placeholderRes) {
        // The no-argument applier gives the default 20-pixel corner radius and no error image.
        displayImage(url, img, placeholderRes, -1, new CornerOptionsApplier());
    }

    public static void displayCornerImage(String url, ImageView img, int placeholderRes, int errorRes,
                                          float cornerRadius) {
        displayImage(url, img, placeholderRes, errorRes, new CornerOptionsApplier(cornerRadius));
    }

    public static void displayImageFromVideo(Uri uri, ImageView img, Drawable placeholder, Drawable error,
                                             long frameTimeMicros) {
        // A null uri is skipped just like an unusable context.
        if (isValidContextForGlide(img.getContext()) && uri != null) {
            RequestOptions options = new RequestOptions();
            // frame picks the video frame at the given time in microseconds; no transformation is
            // applied to video thumbnails.
            options = apply(img.getContext(), options, placeholder, error, null).frame(frameTimeMicros);
            Glide.with(img).load(uri).apply(options).into(img);
        }
    }

    public static void displayCircleImage(String url, ImageView img, int placeholderRes, int errorRes) {
        displayImage(url, img, placeholderRes, errorRes, CIRCLE_OPTIONS_APPLIER);
    }

    public static Bitmap loadImageSync(Context context, String url)
            throws ExecutionException, InterruptedException {
        if (!isValidContextForGlide(context)) {
            return null;
        }

        // Blocks the calling thread until the bitmap loads at its original size; a failed load
        // surfaces as ExecutionException.
        return Glide.with(context).asBitmap().load(url).submit().get();
    }

    public static Bitmap loadImageSync(Context context, String url, int width, int height)
            throws ExecutionException, InterruptedException {
        if (!isValidContextForGlide(context)) {
            return null;
        }

        // Same blocking load, but the bitmap is requested at the given width and height.
        return Glide.with(context).asBitmap().load(url).submit(width, height).get();
    }

    /**
     * Activities are only checked on the main thread, where a destroyed or finishing Activity
     * rejects the load. Off the main thread, and for any non-Activity context, including a wrapper
     * around an Activity, any non-null context is accepted.
     */
    private static boolean isValidContextForGlide(Context context) {
        if (context == null) {
            return false;
        }

        if (Looper.myLooper() == Looper.getMainLooper() && context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isDestroyed() && !activity.isFinishing();
        }
        return true;
    }

}
