/*
 * Draws either a centered drawable or a centered line of text. When the content changes, it grows
 * the drawable from 20% to full size with a short decelerating animation. setImageResource and
 * setText switch between the two modes, and each one clears the other. startAnimation first
 * recomputes bounds or paint settings through updateContent, then animates the scale field that
 * onDraw reads. A layout listener reruns updateContent whenever the view's edges move, so the
 * drawable stays centered.
 */
package com.miui.org.chromium.chrome.browser.omnibox.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import miui.globalbrowser.common_business.intent.DeviceInfo;

public class AnimatorButton extends View {

    private Drawable drawable;
    /**
     * Starts empty rather than null, so setText can call equals on it and the text branches can
     * test it with TextUtils.isEmpty.
     */
    private String text = "";
    private int drawableWidth, drawableHeight;
    private final int shortAnimTime;
    /**
     * Canvas scale factor for the drawable, 0.2 to 1.0 while animating; text is drawn without it.
     */
    private float scale;
    private int imageResId;
    private int textSize, textColor;
    private static final TextPaint paint = new TextPaint();
    private boolean darkMode = false;
    private ValueAnimator animator;
    private Context context;

    public AnimatorButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a real change of bounds reruns updateContent; a relayout to the same edges
                // does nothing.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    updateContent();
                }
            }
        });
        textSize = context.getResources().getDimensionPixelSize(2131165903);
        shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        paint.setAntiAlias(true);
        if (DeviceInfo.isFeatureEnabled()) {
            setBackground(null);
        }
    }

    private void updateContent() {
        // With neither a drawable nor text there is nothing to position or style.
        if (drawable == null && TextUtils.isEmpty(text)) {
            return;
        }
        if (drawable != null) {
            drawableWidth = drawable.getIntrinsicWidth();
            drawableHeight = drawable.getIntrinsicHeight();
            // Centers the drawable at its intrinsic size: a 100 px wide view and a 40 px drawable
            // give x = 30 and a right edge of 70.
            int x = (getWidth() - drawableWidth) / 2;
            int y = (getHeight() - drawableHeight) / 2;
            drawable.setBounds(x, y, x + drawableWidth, y + drawableHeight);
        } else if (!TextUtils.isEmpty(text)) {
            // Text color follows darkMode as it stands at this call, so setDarkMode takes effect
            // only at the next updateContent, such as from startAnimation or a layout change.
            textColor = context.getResources().getColor(darkMode ? 2131100380 : 2131100379);
            paint.setTextSize(textSize);
            paint.setColor(textColor);
            paint.setTextAlign(Paint.Align.CENTER);
        }
    }

    public void startAnimation() {
        updateContent();
        // Cancelling the old animator stops two update listeners from writing scale at once.
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(0.2f, 1.0f);
        animator.setDuration(shortAnimTime);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void setDarkMode(boolean darkMode) {
        this.darkMode = darkMode;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawable != null) {
            int count = canvas.save();
            // Scaling about the center keeps the shrunken drawable centered as it grows.
            canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);
            if (!shouldScaleDrawable(imageResId)) {
                // Drawables that skip the animation are stretched over the whole view, replacing
                // the centered bounds from updateContent on each draw.
                drawable.setBounds(0, 0, getWidth(), getHeight());
            }
            drawable.draw(canvas);
            canvas.restoreToCount(count);
        } else if (!TextUtils.isEmpty(text)) {
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float bottom = metrics.descent - metrics.ascent;
            // Places the baseline so the ascent-to-descent box is vertically centered. A 100 px
            // view with ascent -30 and descent 10 gives a 40 px box and a baseline at 100 - 30 -
            // 10 = 60.
            float height = getHeight() - (getHeight() - bottom) / 2 - metrics.descent;
            canvas.drawText(text, 0, text.length(), getWidth() / 2, height, paint);
        }
    }

    public void setImageResource(int id) {
        if (imageResId != id) {
            text = "";
            imageResId = id;
            try {
                // If loading fails, only a warning is logged and the previous drawable stays in
                // place.
                drawable = getResources().getDrawable(imageResId);
            } catch (Exception e) {
                Log.w("AnimatorButton", e.getMessage());
            }
            if (shouldScaleDrawable(id)) {
                startAnimation();
            } else {
                scale = 1f;
                invalidate();
            }
        }
    }

    public void setText(String text) {
        if (!this.text.equals(text)) {
            this.text = text;
            drawable = null;
            // Resetting the id means a later setImageResource with any real id passes its change
            // check.
            imageResId = -1;
            startAnimation();
        }
    }

    // The listed drawables fill the whole view and are shown without the scale animation.
    private boolean shouldScaleDrawable(int resId) {
        return resId != 2131231449 && resId != 2131231450 &&
                resId != 2131231562 && resId != 2131231563;
    }
}
