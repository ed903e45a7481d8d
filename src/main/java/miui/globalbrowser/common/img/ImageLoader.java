/*
 * Every load overload builds RequestOptions from its placeholder and error arguments, passes them
 * through withCorners, and ends in into. into checks the view's context and starts a Glide request
 * bound to the view. loadBitmap applies the same context check but blocks on a Glide future
 * instead of targeting a view. isUsable unwraps wrapper contexts down to an Activity to decide
 * whether a load may start.
 */
package miui.globalbrowser.common.img;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.util.concurrent.ExecutionException;

/**
 * Loads images into views through Glide. The model is whatever Glide accepts: a URL string, a
 * Uri, a File, or a model with a registered loader. A placeholder or error resource of -1 (or 0)
 * means none; a corner radius above 0 centre-crops the image and rounds its corners by that many
 * pixels. A view whose activity is finishing or destroyed is left as it is.
 */
public class ImageLoader {
    private static final int NO_RESOURCE = -1;

    private ImageLoader() {
    }

    public static void load(Object model, ImageView view, int placeholderRes, int errorRes) {
        // A radius of 0 and a null listener mean no rounding and no callback.
        load(model, view, placeholderRes, errorRes, 0, null);
    }

    public static void load(Object model, ImageView view, int placeholderRes, int errorRes,
                            int cornerRadius) {
        load(model, view, placeholderRes, errorRes, cornerRadius, null);
    }

    public static void load(Object model, ImageView view, int placeholderRes, int errorRes,
                            RequestListener<Drawable> listener) {
        load(model, view, placeholderRes, errorRes, 0, listener);
    }

    public static void load(Object model, ImageView view, int placeholderRes, int errorRes,
                            int cornerRadius, RequestListener<Drawable> listener) {
        RequestOptions options = new RequestOptions();
        // Both sentinel values are skipped, so no placeholder or error image is set for them.
        if (placeholderRes != NO_RESOURCE && placeholderRes != 0) {
            options = options.placeholder(placeholderRes);
        }
        if (errorRes != NO_RESOURCE && errorRes != 0) {
            options = options.error(errorRes);
        }
        // The corner transform applies to the loaded image, not to the placeholder or the error
        // image.
        into(model, view, withCorners(options, cornerRadius), listener);
    }

    public static void load(Object model, ImageView view, Drawable placeholder, Drawable error,
                            int cornerRadius) {
        load(model, view, placeholder, error, cornerRadius, null);
    }

    public static void load(Object model, ImageView view, Drawable placeholder, Drawable error,
                            int cornerRadius, RequestListener<Drawable> listener) {
        RequestOptions options = new RequestOptions();
        // Null drawables leave the option unset, like the -1 and 0 resources in the overloads
        // above.
        if (placeholder != null) {
            options = options.placeholder(placeholder);
        }
        if (error != null) {
            options = options.error(error);
        }
        into(model, view, withCorners(options, cornerRadius), listener);
    }

    /**
     * Loads the image at url as a Bitmap and waits for it, so it must not run on the main
     * thread. Returns null for a context whose activity is finishing or destroyed.
     */
    public static Bitmap loadBitmap(Context context, String url)
            throws ExecutionException, InterruptedException {
        if (!isUsable(context)) {
            return null;
        }
        // submit() with no size loads the image at its original size, and get() blocks until the
        // load ends, throwing ExecutionException when it fails.
        return Glide.with(context).asBitmap().load(url).submit().get();
    }

    private static RequestOptions withCorners(RequestOptions options, int cornerRadius) {
        if (cornerRadius > 0) {
            // CenterCrop runs first so the image fills the target before the corners are cut; a
            // radius of 16 rounds each corner of the cropped image by 16 pixels.
            return options.transform(new CenterCrop(), new RoundedCorners(cornerRadius));
        }
        return options;
    }

    private static void into(Object model, ImageView view, RequestOptions options,
                             RequestListener<Drawable> listener) {
        if (view == null || !isUsable(view.getContext())) {
            return;
        }
        // Glide.with(view) ties the request to the view's fragment or activity so it stops with
        // that lifecycle, and into(view) cancels any earlier request on the same view.
        RequestBuilder<Drawable> request = Glide.with(view).load(model).apply(options);
        if (listener != null) {
            request = request.listener(listener);
        }
        request.into(view);
    }

    /**
     * Glide refuses to start a load for a destroyed activity, so such contexts are skipped.
     */
    private static boolean isUsable(Context context) {
        if (context == null) {
            return false;
        }
        Context base = context;
        // Unwraps ContextWrapper layers, such as a theme wrapper, until an Activity or a plain
        // context is reached; a view inflated with a themed wrapper around an activity is traced
        // back to that activity.
        while (base instanceof ContextWrapper && !(base instanceof Activity)) {
            Context next = ((ContextWrapper) base).getBaseContext();
            // Stops on a null or self-referencing base, so the loop always ends.
            if (next == null || next == base) {
                break;
            }
            base = next;
        }
        if (base instanceof Activity) {
            Activity activity = (Activity) base;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        // Application and other non-activity contexts are always treated as usable.
        return true;
    }
}
