/*
 * Builds its children in code at construction. A vertical LinearLayout centred in the frame holds
 * the icon and, when the layout gave a label, a 10sp single-line text; a 6dp red oval is pinned to
 * the top end. Every content view duplicates its parent's state, so pressed, selected and enabled
 * state-list resources on the icon and label follow the item. The day and night icon resources are
 * stored so that setNightMode can switch between them later without the caller passing them again.
 */
package miui.globalbrowser.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A button of the bottom toolbars: an icon, an optional label under it, and a red dot at its
 * top end. The icon and label come from android:src and android:text in the layout. Icons set
 * through setIcons come as a day and a night pair, and the item shows the one for its night mode.
 * Selected and enabled states pass to the icon and label, so state-list drawables and colours
 * follow them.
 */
public class ToolBarItem extends FrameLayout {
    private static final int RED_DOT_SIZE_DP = 6;
    private static final int RED_DOT_COLOR = 0xFFF43A3A;

    private ImageView iconView;
    private TextView labelView;
    private View redDotView;
    private boolean nightMode;
    private int dayIconRes;
    private int nightIconRes;

    public ToolBarItem(Context context) {
        this(context, null);
    }

    public ToolBarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setClickable(true);
        setFocusable(true);

        Drawable icon = null;
        CharSequence label = null;
        if (attrs != null) {
            // The array holds the two requested attributes in the order asked, so index 0 is src
            // and index 1 is text. It is recycled once both are read.
            TypedArray array = context.obtainStyledAttributes(attrs,
                    new int[]{android.R.attr.src, android.R.attr.text});
            icon = array.getDrawable(0);
            label = array.getText(1);
            array.recycle();
        }

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        // Duplicating the frame's state lets the content pass that state down to the icon and
        // label, which duplicate it in turn.
        content.setDuplicateParentStateEnabled(true);

        iconView = new ImageView(context);
        iconView.setDuplicateParentStateEnabled(true);
        if (icon != null) {
            iconView.setImageDrawable(icon);
        }
        content.addView(iconView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // With no label, no TextView is made, so labelView stays null and every later use checks
        // for it.
        if (!TextUtils.isEmpty(label)) {
            labelView = new TextView(context);
            labelView.setText(label);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            labelView.setGravity(Gravity.CENTER);
            labelView.setSingleLine();
            labelView.setDuplicateParentStateEnabled(true);
            content.addView(labelView, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        addView(content, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        int dotSize = dp(RED_DOT_SIZE_DP);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(RED_DOT_COLOR);
        redDotView = new View(context);
        redDotView.setBackground(dot);
        redDotView.setVisibility(GONE);
        LayoutParams dotParams = new LayoutParams(dotSize, dotSize, Gravity.TOP | Gravity.END);
        // The dot sits 8dp below the top and 12dp in from the end edge, so it follows
        // right-to-left layouts.
        dotParams.topMargin = dp(8);
        dotParams.setMarginEnd(dp(12));
        addView(redDotView, dotParams);
    }

    private int dp(int value) {
        // Example: at density 2.75, 6dp becomes 16.5, which rounds to 17 pixels.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics()));
    }

    /**
     * Sets the day and the night icon, and shows the one for nightMode.
     */
    public void setIcons(boolean nightMode, int dayIconRes, int nightIconRes) {
        this.nightMode = nightMode;
        this.dayIconRes = dayIconRes;
        this.nightIconRes = nightIconRes;
        showIcon();
    }

    /**
     * Switches to the night or day icon of the pair last given to setIcons, and dims the red dot
     * at night.
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        showIcon();
        // The dot's alpha here matches setRedDotVisible: half at night, full by day.
        redDotView.setAlpha(nightMode ? 0.5f : 1f);
    }

    /**
     * nightMode here only sets the dot's dimming; it changes neither the stored night mode nor the
     * icon.
     */
    public void setRedDotVisible(boolean visible, boolean nightMode) {
        redDotView.setAlpha(nightMode ? 0.5f : 1f);
        redDotView.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Colours the label with a colour resource (a colour or a colour state list).
     */
    public void setTextColor(int colorRes) {
        if (labelView != null) {
            labelView.setTextColor(ContextCompat.getColorStateList(getContext(), colorRes));
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The icon's and label's own enabled flags are set as well, not only their drawn state.
        iconView.setEnabled(enabled);
        if (labelView != null) {
            labelView.setEnabled(enabled);
        }
    }

    private void showIcon() {
        int res = nightMode ? nightIconRes : dayIconRes;
        // A zero resource, the default before setIcons is called, leaves the current icon (such as
        // the one from android:src) in place.
        if (res != 0) {
            iconView.setImageResource(res);
        }
    }
}
