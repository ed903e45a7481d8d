/*
 * Maps animation time to progress along a cubic Bezier curve. The constructor turns the four
 * control values into polynomial coefficients once. Each getInterpolation call first inverts x(t)
 * by Newton steps, with bisection as a fallback, and then evaluates y(t) at the parameter it
 * found.
 */
package miui.globalbrowser.homepage.animation;

import android.view.animation.Interpolator;

/**
 * The timing curve of CSS cubic-bezier(x1, y1, x2, y2): a cubic Bezier from (0, 0) to (1, 1) with
 * control points (x1, y1) and (x2, y2). For an input time x it finds the curve parameter t whose
 * x(t) equals x, then returns y(t). The y values may leave 0..1, which gives an overshoot.
 */
public class CubicBezierInterpolator implements Interpolator {
    private static final int NEWTON_ITERATIONS = 8;
    private static final double EPSILON = 1e-6;

    private final double cx;
    private final double bx;
    private final double ax;
    private final double cy;
    private final double by;
    private final double ay;

    /**
     * Example: for (0.25, 0.1, 0.25, 1.0), cx=0.75, bx=-0.75, ax=1.0 and cy=0.3, by=2.4, ay=-1.7.
     * Each set of coefficients sums to 1, so x(1)=y(1)=1.
     */
    public CubicBezierInterpolator(double x1, double y1, double x2, double y2) {
        // Polynomial coefficients of x(t) = ((ax t + bx) t + cx) t, likewise for y(t).
        cx = 3.0 * x1;
        bx = 3.0 * (x2 - x1) - cx;
        ax = 1.0 - cx - bx;
        cy = 3.0 * y1;
        by = 3.0 * (y2 - y1) - cy;
        ay = 1.0 - cy - by;
    }

    @Override
    public float getInterpolation(float input) {
        // Inputs at or beyond either end return exactly 0 or 1 without solving, so an animation
        // always starts and ends on its end values even when the curve overshoots in between.
        if (input <= 0f) {
            return 0f;
        }
        if (input >= 1f) {
            return 1f;
        }
        return (float) sampleY(solveT(input));
    }

    private double sampleX(double t) {
        return ((ax * t + bx) * t + cx) * t;
    }

    private double sampleY(double t) {
        return ((ay * t + by) * t + cy) * t;
    }

    /**
     * dx/dt = 3ax t² + 2bx t + cx, written in nested form; Newton's method divides by it.
     */
    private double sampleDerivativeX(double t) {
        return (3.0 * ax * t + 2.0 * bx) * t + cx;
    }

    /**
     * Newton's method first; where the slope is too flat it falls back to bisection, which always
     * converges because x(t) rises from 0 to 1 for control x values in 0..1.
     */
    private double solveT(double x) {
        // Starting at t = x is close for curves near the diagonal, where x(t) ≈ t.
        double t = x;
        for (int i = 0; i < NEWTON_ITERATIONS; i++) {
            double error = sampleX(t) - x;
            if (Math.abs(error) < EPSILON) {
                return t;
            }
            double slope = sampleDerivativeX(t);
            // A near-zero slope would send the Newton step far away, so the loop stops and the
            // bisection below takes over.
            if (Math.abs(slope) < EPSILON) {
                break;
            }
            t -= error / slope;
        }
        // The bisection starts over from t = x with the bracket [0, 1], and every probe halves the
        // interval that holds the answer.
        double low = 0.0;
        double high = 1.0;
        t = x;
        while (low < high) {
            double value = sampleX(t);
            if (Math.abs(value - x) < EPSILON) {
                return t;
            }
            // When x(t) is below the target the root lies at a larger t, so the lower bound moves
            // up; otherwise the upper bound moves down.
            if (x > value) {
                low = t;
            } else {
                high = t;
            }
            double next = (low + high) / 2.0;
            // When the midpoint no longer changes at double precision, the bracket cannot shrink
            // further, and the current t is returned as the best estimate.
            if (next == t) {
                break;
            }
            t = next;
        }
        return t;
    }
}
