package com.miui.org.chromium.chrome.browser.omnibox.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that rotates the view on the Y axis between two specified angles.
 * This animation also adds a translation on the Z axis (depth).
 */
public class FlipAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float pivotX;
    private final float pivotY;
    private final float depth;
    private final boolean reverse;
    private Camera camera;

    /**
     * Creates a new 3D flip animation.
     *
     * @param fromDegrees the start angle of the animation, in degrees
     * @param toDegrees   the end angle of the animation
     * @param pivotX      the X position, in pixels, of the point about which the object is being rotated
     * @param pivotY      the Y position, in pixels, of the point about which the object is being rotated
     * @param depth       the depth of the Z axis
     * @param reverse     true if the translation should be reversed, false otherwise
     */
    public FlipAnimation(float fromDegrees, float toDegrees, float pivotX, float pivotY,
                         float depth, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.depth = depth;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is created here rather than in the constructor, so applyTransformation must
        // not run before initialize.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime,
                                       Transformation transformation) {
        final float fromDegrees = this.fromDegrees;
        // Linear blend of the two angles; for example, from 0 to 90 at interpolatedTime 0.5 gives
        // 45 degrees.
        final float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;
        final float pivotX = this.pivotX;
        final float pivotY = this.pivotY;
        final Camera camera = this.camera;
        final Matrix matrix = transformation.getMatrix();

        // Save and restore keep each frame's translate and rotate from adding onto the previous
        // frame's camera state.
        camera.save();
        // When reversed, the Z offset grows from 0 to depth. Otherwise it starts at depth and
        // shrinks to 0.
        if (reverse) {
            camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, depth * (1.0f - interpolatedTime));
        }
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the pivot to the origin first and back afterwards makes the rotation turn about
        // (pivotX, pivotY) rather than the view's top-left corner.
        matrix.preTranslate(-pivotX, -pivotY);
        matrix.postTranslate(pivotX, pivotY);
    }
}
