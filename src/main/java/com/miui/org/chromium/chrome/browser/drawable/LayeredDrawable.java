package com.miui.org.chromium.chrome.browser.drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import androidx.core.content.ContextCompat;

/**
 * Two drawables stacked on each other, read from resources: the bottom one first, the top one
 * over it. Subclasses decide how the two are blended when drawn.
 */
public class LayeredDrawable extends LayerDrawable {

    public LayeredDrawable(Context context, int resIdBottom, int resIdTop) {
        super(new Drawable[]{
                ContextCompat.getDrawable(context, resIdBottom).mutate(),
                ContextCompat.getDrawable(context, resIdTop).mutate()});
    }

    public Drawable getBottomDrawable() {
        return getDrawable(0);
    }

    public Drawable getTopDrawable() {
        return getDrawable(1);
    }
}
