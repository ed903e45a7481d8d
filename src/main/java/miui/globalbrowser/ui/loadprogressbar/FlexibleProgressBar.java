/*
 * Draws page load progress as a filled rectangle whose width is the shown fraction of the view
 * width, anchored at the start edge for the layout direction. Callers report progress with
 * setProgress and end the load with finish. The ProgressBarController turns these calls into
 * animations that call back into setShownProgress, and the showing flag tells the controller
 * whether a fade may still run.
 */
package miui.globalbrowser.ui.loadprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page load progress drawn as a bar across the top of the page. The bar shows the fraction (0 to
 * 1) that its ProgressBarController hands it; the controller decides how the shown fraction moves
 * toward the reported progress and when the bar hides after the load ends.
 */
public class FlexibleProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ProgressBarController controller;
    private float shownProgress;
    private boolean showing;

    public FlexibleProgressBar(Context context) {
        this(context, null);
    }

    public FlexibleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF2196F3);
        setController(new ProgressBarController());
    }

    private android.view.ViewGroup controlContainer;

    /**
     * The bar container (behind the status bar) the bar belongs to.
     */
    public void setControlContainer(android.view.ViewGroup container) {
        this.controlContainer = container;
    }

    /**
     * The old controller is detached first, so its running animations stop and it can no longer
     * write to this bar.
     */
    public void setController(ProgressBarController controller) {
        if (this.controller != null) {
            this.controller.detach();
        }
        this.controller = controller;
        controller.attach(this);
    }

    /**
     * Starts a new load: the bar empties and becomes visible.
     */
    public void show() {
        // Cancelling first stops a fade still running from the previous load, which would
        // otherwise take the alpha back to zero.
        controller.onStart();
        showing = true;
        setAlpha(1f);
        setShownProgress(0f);
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * progress is the reported load fraction, 0 to 1.
     */
    public void setProgress(float progress) {
        // A progress report that arrives without a prior show starts a load by itself, resetting
        // the bar to empty first.
        if (!showing) {
            show();
        }
        controller.onProgress(Math.max(0f, Math.min(1f, progress)));
    }

    /**
     * Ends the load: the bar fills up and fades out; a failed load fades out where it stands.
     */
    public void finish(boolean success) {
        // Clearing showing before the controller runs lets the controller's fade-out check see
        // that the load has ended.
        if (!showing) {
            return;
        }
        showing = false;
        controller.onFinish(success);
    }

    float getShownProgress() {
        return shownProgress;
    }

    void setShownProgress(float progress) {
        shownProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() * shownProgress;
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            canvas.drawRect(getWidth() - width, 0, getWidth(), getHeight(), paint);
        } else {
            canvas.drawRect(0, 0, width, getHeight(), paint);
        }
    }
}
