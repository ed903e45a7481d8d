/*
 * Keeps two matrices for the picture: a base one that fits the drawable, centred, into the padded
 * view, and a supplementary one that holds the user's zoom and pan. Touch events feed a scale
 * detector and a gesture detector. Pinches and double taps go through zoomBy, and drags translate
 * the supplementary matrix. Every change ends in applyMatrix, which clamps the pan and sets base
 * followed by supplementary as the image matrix. A new drawable or a new frame rebuilds the base
 * matrix and drops any zoom.
 */
package com.miui.org.chromium.chrome.browser.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture fits the view and can be zoomed by a pinch or a double tap and moved
 * by a drag while zoomed. A single tap on the picture goes to the OnPhotoTapListener.
 */
public class PhotoView extends ImageView {
    /**
     * Zoom limits relative to the fitted picture. A double tap toggles between MID_SCALE and
     * MIN_SCALE, and pinches are clamped to the range MIN_SCALE..MAX_SCALE.
     */
    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 2.5f;
    private static final float MAX_SCALE = 4f;

    /**
     * mBaseMatrix fits the drawable to the view, mSuppMatrix holds zoom and pan on top of it, and
     * mDrawMatrix is their product, handed to setImageMatrix.
     */
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    /**
     * Reused by getDisplayRect, so the rect it returns is overwritten by the next call.
     */
    private final RectF mRect = new RectF();
    private final float[] mValues = new float[9];
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;
    private OnPhotoTapListener mPhotoTapListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The MATRIX scale type makes the view draw with the image matrix that applyMatrix sets.
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                RectF rect = getDisplayRect();
                // The tap is made relative to the drawn rect; for example, a tap at x=300 on a
                // rect running from 100 to 500 gives (300-100)/400 = 0.5.
                if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
                    mPhotoTapListener.onPhotoTap(PhotoView.this,
                            (e.getX() - rect.left) / rect.width(), (e.getY() - rect.top) / rect.height());
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Below MID_SCALE a double tap zooms to MID_SCALE, otherwise back to fitted. At
                // scale 1 the factor is 2.5/1 = 2.5 around the tap; at 4 it is 1/4 = 0.25; at
                // exactly 2.5 it goes back to 1.
                float target = getScale() < MID_SCALE ? MID_SCALE : MIN_SCALE;
                zoomBy(target / getScale(), e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags do nothing while the picture is fitted, and returning false leaves them
                // unhandled.
                if (getScale() <= MIN_SCALE) {
                    return false;
                }
                // distanceX and distanceY are the old position minus the new one, so negating them
                // moves the picture with the finger.
                mSuppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    /**
     * The zoom over the fitted picture: 1 when fitted.
     */
    public float getScale() {
        // The supplementary matrix only ever gets uniform scales and translations, so its x scale
        // is the zoom.
        mSuppMatrix.getValues(mValues);
        return mValues[Matrix.MSCALE_X];
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While zoomed the pager must not take the drag for a page swipe.
        if (getParent() != null) {
            // A second finger also claims the gesture, so a pinch that starts from the fitted
            // state is not taken by the parent.
            getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE || event.getPointerCount() > 1);
        }
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of each gesture coming to this view, even when no detector
        // acted on it.
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may call this before the matrices are created.
        if (mBaseMatrix != null) {
            updateBaseMatrix();
        }
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // The frame is where the view size becomes known, so the base matrix is built from it
        // here.
        updateBaseMatrix();
        return changed;
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the resulting zoom, then recomputes the factor that reaches it. At scale 3 a
        // pinch factor of 2 would give 6; that is clamped to 4, so the applied factor becomes 4/3.
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, getScale() * factor));
        factor = target / getScale();
        mSuppMatrix.postScale(factor, factor, focusX, focusY);
        applyMatrix();
    }

    private void updateBaseMatrix() {
        Drawable d = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Both matrices are reset, so a new drawable or a resize drops any zoom and pan.
        mBaseMatrix.reset();
        mSuppMatrix.reset();
        // With no drawable, no size yet, or a drawable without an intrinsic size (such as a
        // colour), the base matrix stays identity.
        if (d != null && viewWidth > 0 && viewHeight > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // CENTER keeps the aspect ratio and centres the picture; for example, a 1000x500
            // picture in a 400x400 view becomes 400x200 with its top at 100.
            mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Keeps the zoomed picture over the view: no gap shows at an edge while it is larger than the
     * view, and it stays centred while smaller.
     */
    private void applyMatrix() {
        // The pan correction goes into the supplementary matrix itself, so the clamped position is
        // kept for the next drag or zoom.
        RectF rect = getDisplayRect();
        if (rect != null) {
            float dx = fit(rect.left, rect.right, getWidth());
            float dy = fit(rect.top, rect.bottom, getHeight());
            mSuppMatrix.postTranslate(dx, dy);
        }
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mSuppMatrix);
        setImageMatrix(mDrawMatrix);
    }

    /**
     * Returns the shift along one axis: centring when the picture fits, otherwise closing a gap at
     * either edge. For example, start=-50, end=350 in size 400 gives 50; start=20, end=220 gives
     * (400-200)/2-20 = 80; start=30, end=830 gives -30.
     */
    private static float fit(float start, float end, int size) {
        float length = end - start;
        if (length <= size) {
            return (size - length) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }

    /**
     * Maps the drawable's intrinsic bounds through the base matrix and then the supplementary one,
     * which gives where the picture is drawn in view pixels; returns null when there is no
     * drawable.
     */
    private RectF getDisplayRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        // A fresh product is built because mDrawMatrix still holds the product from before the
        // latest change.
        Matrix matrix = new Matrix(mBaseMatrix);
        matrix.postConcat(mSuppMatrix);
        mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(mRect);
        return mRect;
    }
}
