/*
 * Declares the callback PhotoView calls on a confirmed single tap that lands inside the drawn
 * picture.
 */
package com.miui.org.chromium.chrome.browser.widget.photoview;

import android.widget.ImageView;

/**
 * Told of a single tap on the shown photo, with the tap's place as fractions (0..1) of the photo's
 * width and height.
 */
public interface OnPhotoTapListener {
    void onPhotoTap(ImageView view, float x, float y);
}
