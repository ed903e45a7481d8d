package miui.globalbrowser.exo.base.config;

import android.widget.ImageView;

/**
 * Set through ExoPlayerConfig.imageLoader; the built-in default ignores every call.
 */
public interface ImageLoader {

    /**
     * 加载图片
     *
     * @param destView 目标View
     * @param url      原始图片Url
     * @param maxSize  Url Web Image Size
     */
    void load(ImageView destView, String url, int maxSize);
}
