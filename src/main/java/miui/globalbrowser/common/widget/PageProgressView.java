/*
 * Draws a horizontal page-loading bar on a 0..10000 progress scale. setProgress sets a target and
 * posts message 42, and each tick, 40 ms apart, moves currentProgress toward the target by a tenth
 * of the gap. Once the target is reached, progress between 800 and 9500 keeps creeping by 30 per
 * tick. updateRect turns the progress into a rectangle anchored left, or right in RTL layouts, and
 * onDraw paints the drawable into it. release stops the ticks.
 */
package miui.globalbrowser.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

import miui.globalbrowser.common.util.LocaleUtils;

public class PageProgressView extends ImageView {
    private Rect progressRect;
    private boolean isRtl;
    private int currentProgress;
    private int targetProgress;
    private int progressStep;

    private Handler progressHandler;

    public PageProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        final int ELAPSE = 40;
        isRtl = LocaleUtils.isLayoutRtl();
        progressRect = new Rect(0, 0, 0, 0);
        currentProgress = 0;
        targetProgress = 0;
        progressHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 42) {
                    if (currentProgress < targetProgress) {
                        // Advances by at least 1, so a gap under 10 still closes. For example,
                        // going from 0 to a target of 5000 uses a step of 500 and takes 10 ticks,
                        // about 400 ms.
                        currentProgress = Math.min(targetProgress, currentProgress + Math.max(1, progressStep));
                        updateRect();
                        invalidate();
                        sendMessageDelayed(progressHandler.obtainMessage(42), ELAPSE);
                    } else if (currentProgress <= 9500 && currentProgress >= 800) {
                        currentProgress = currentProgress + 30;
                        updateRect();
                        invalidate();
                        sendMessageDelayed(progressHandler.obtainMessage(42), ELAPSE);
                    }

                }
            }
        };
    }

    private void updateRect() {
        // The multiplication and division run in int before converting to float. For example,
        // width 1080 at progress 2500 gives 270.
        float ww = getWidth() * currentProgress / 10000;

        if (isRtl) {
            progressRect.left = (int) (getWidth() - ww);
            progressRect.right = getWidth();
        } else {
            progressRect.left = 0;
            progressRect.right = (int) ww;
        }
    }

    /**
     * With the handler set to null, later setProgress calls change the fields but schedule no
     * ticks.
     */
    public void release() {
        if (progressHandler != null) {
            progressHandler.removeMessages(42);
            progressHandler = null;
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.setBounds(progressRect);
            drawable.draw(canvas);
        }

        int x = isRtl ? progressRect.left : (getWidth() - progressRect.right);

        canvas.translate((isRtl ? 1 : -1) * x,0);

        canvas.translate((isRtl ? -1 : 1) * x,0);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Recomputes the horizontal extent for the new width and stretches the bar to the full
        // view height.
        updateRect();

        progressRect.top = 0;
        progressRect.bottom = bottom - top;

    }

    public void setProgress(int progress) {
        final int PROGRESS_ANIM_STEP = 10;

        // While the old target is at or below 800, the bar jumps straight to it before animating.
        // For example, from an old target of 500 to 3000, current becomes 500 and the step is 250.
        // A target lower than current gives a negative step, and the bar never moves backward.
        if (targetProgress <= 800) {
            currentProgress = targetProgress;
        }
        targetProgress = progress;
        progressStep = (targetProgress - currentProgress) / PROGRESS_ANIM_STEP;

        if (progressHandler != null) {
            // Clears any pending tick first, so only one chain of ticks runs.
            progressHandler.removeMessages(42);
            progressHandler.sendEmptyMessage(42);
        }
    }
}
