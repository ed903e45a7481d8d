/*
 * Holds process-wide player settings in one eagerly created instance reached through
 * getInstance(). The setters return that same instance, so calls can be chained. context() must
 * run before getContext() returns anything but null. MediaSourceFactory reads that context when it
 * builds its sources.
 */
package miui.globalbrowser.exo.base.config;

import android.content.Context;
import android.widget.ImageView;

public class ExoPlayerConfig {

    private static final ExoPlayerConfig sConfig = new ExoPlayerConfig();
    private Context mContext;
    private String mO2OPrefix;
    private Alerter mAlerter = new Alerter() {
    };
    private ImageLoader mImageLoader = new ImageLoader() {
        @Override
        public void load(ImageView imageView, String url, int holderResId) {

        }
    };
    private boolean mDebug;


    private ExoPlayerConfig() {
        mO2OPrefix = "unknown";
    }

    public ExoPlayerConfig context(Context context) {
        // Keeping the application context stops this static singleton from holding a shorter-lived
        // Activity; a null argument throws here.
        mContext = context.getApplicationContext();
        return this;
    }


    public ExoPlayerConfig debug(boolean debug) {
        this.mDebug = debug;
        return this;
    }

    public ExoPlayerConfig imageLoader(ImageLoader loader) {
        // A null loader is ignored, so the previous loader, at first the no-op default, stays in
        // place.
        if (loader != null)
            this.mImageLoader = loader;
        return this;
    }

    public Context getContext() {
        return mContext;
    }


    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public static ExoPlayerConfig getInstance() {
        return sConfig;
    }

    public boolean isDebug() {
        return mDebug;
    }

}
