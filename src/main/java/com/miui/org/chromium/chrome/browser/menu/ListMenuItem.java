/*
 * One menu row holding an icon, a title, a tip badge, a switch and an arrow from an inflated
 * layout. Its colors depend on three states read together: nightMode (set only by applyNightMode),
 * selection and enabled state, so setSelected, setEnabled and setImageResource all re-tint through
 * the shared helpers. setTopItem and setBottomItem only store flags, which take effect at the next
 * applyNightMode.
 */
package com.miui.org.chromium.chrome.browser.menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.miui.org.chromium.chrome.browser.external.ViewUtils;

import miui.globalbrowser.common.util.CompatUtils;

public class ListMenuItem extends LinearLayout {
    private Context context;

    private AppCompatImageView iconView;
    private TextView titleView;
    private ImageView tipsView;
    private SwitchCompat switchView;
    private ImageView arrowView;

    /**
     * The last value passed to applyNightMode. It stays false until then, so any tint chosen
     * before that call uses day colors.
     */
    private boolean nightMode;

    private boolean topItem;
    private boolean bottomItem;

    /**
     * Inflates the children before setId, so they exist when the owner configures the row.
     */
    public ListMenuItem(Context context, int id) {
        super(context);
        this.context = context;
        initViews();
        setId(id);
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(2131492937, this);
        iconView = findViewById(2131296783);
        titleView = findViewById(2131296786);
        tipsView = findViewById(2131296787);
        switchView = findViewById(2131296785);
        arrowView = findViewById(2131296784);
        if (ViewUtils.isTablet()) {
            arrowView.setScaleX(-1);
        }
    }

    /**
     * Tints the icon drawable and its background. A disabled icon uses a night or day grey, while
     * an enabled icon uses one color in both modes.
     */
    private void setIconEnabled(boolean enabled) {
        // Icon Color
        if (enabled) {
            CompatUtils.setDrawableLayoutDirection(iconView.getDrawable()
                    , ContextCompat.getColor(context, 2131099914));
            CompatUtils.setDrawableLayoutDirection(iconView.getBackground(), ContextCompat.getColor(context, 2131099910));
        } else {
            CompatUtils.setDrawableLayoutDirection(iconView.getDrawable(),
                    nightMode
                            ? ContextCompat.getColor(context, 2131099912)
                            : ContextCompat.getColor(context, 2131099911));
            CompatUtils.setDrawableLayoutDirection(iconView.getBackground(), ContextCompat.getColor(context, 2131099909));
        }
    }

    /**
     * In night mode a selected icon is dimmer (75) than an unselected one (122), and the
     * background and a visible switch drop to 75. Day mode restores 255 everywhere.
     */
    private void setIconNightMode(boolean isNightMode) {
        iconView.setImageAlpha(isNightMode ? (isSelected() ? 75 : 122) : 255);
        iconView.getBackground().setAlpha(isNightMode ? 75 : 255);
        if (switchView.getVisibility() == View.VISIBLE) {
            switchView.getThumbDrawable().setAlpha(isNightMode ? 75 : 255);
            switchView.getTrackDrawable().setAlpha(isNightMode ? 75 : 255);
        }
    }

    /**
     * Re-applies the night alphas afterwards, because the image alpha depends on selection.
     */
    private void setIconSelected(boolean isSelected) {
        CompatUtils.setDrawableLayoutDirection(iconView.getDrawable(),
                isSelected
                        ? ContextCompat.getColor(context, 2131099913)
                        : ContextCompat.getColor(context, 2131099914));
        setIconNightMode(nightMode);
    }

    /**
     * Picks one of four text colors from the combination of enabled state and night mode.
     */
    private void setTitleEnable(boolean enabled) {
        // Text Color
        int color;
        if (enabled) {
            color = nightMode
                    ? 2131099922
                    : 2131099919;
        } else {
            color = nightMode
                    ? 2131099921
                    : 2131099920;
        }
        titleView.setTextColor(ContextCompat.getColor(context, color));
    }

    public boolean isItemSwitchVisible() {
        return switchView.getVisibility() == View.VISIBLE;
    }

    /**
     * For the background, topItem wins over bottomItem; otherwise the middle-row background is
     * used. The colors are then re-derived from the current enabled and selected states, and the
     * tip badge image is swapped for the mode.
     */
    public void applyNightMode(boolean isNightMode) {
        this.nightMode = isNightMode;
        if (topItem) {
            setBackgroundResource(isNightMode ? 2131231170 : 2131231169);
        } else if (bottomItem) {
            setBackgroundResource(isNightMode ? 2131231165 : 2131231164);
        } else {
            setBackgroundResource(isNightMode ? 2131231174 : 2131231173);
        }

        setTitleEnable(titleView.isEnabled());
        if (isSelected()) {
            setIconSelected(true);
        } else {
            setIconEnabled(iconView.isEnabled());
        }
        setIconNightMode(isNightMode);
        tipsView.setImageResource(isNightMode ? 2131231508 : 2131231507);
    }

    public ImageView getItemImage() {
        return iconView;
    }

    public TextView getItemTitle() {
        return titleView;
    }

    public void setBottomItem(boolean bottomItem) {
        this.bottomItem = bottomItem;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The title and icon keep their own enabled state because applyNightMode reads it back
        // from them.
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        iconView.setEnabled(enabled);
        setTitleEnable(enabled);
        setIconEnabled(enabled);
    }

    public void setImageDrawable(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    /**
     * Re-runs setSelected so the new drawable gets the selection tint and the night alpha.
     */
    public void setImageResource(int resId) {
        iconView.setImageResource(resId);
        setSelected(isSelected());
    }

    public void setItemRightArrowVisibility(int visibility) {
        arrowView.setVisibility(visibility);
    }

    public void setItemSwitchClickListenter(OnClickListener l) {
        switchView.setOnClickListener(l);
    }

    public void setItemSwitchListenter(CompoundButton.OnCheckedChangeListener listener) {
        switchView.setOnCheckedChangeListener(listener);
    }

    public void setItemSwitchVisibility(int visibility) {
        switchView.setVisibility(visibility);
    }

    public void setItemTipsVisibility(int visibility) {
        tipsView.setVisibility(visibility);
    }

    @Override
    public void setSelected(boolean isSelected) {
        super.setSelected(isSelected);
        setIconSelected(isSelected);

        // A hidden switch keeps its previous checked state.
        if (switchView.getVisibility() == View.VISIBLE) {
            switchView.setChecked(isSelected);
        }
    }

    public void setTextColorList(ColorStateList color) {
        titleView.setTextColor(color);
    }

    public void setTextColorResource(int resId) {
        titleView.setTextColor(ContextCompat.getColor(context, resId));
    }

    public void setTextTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTipsResource(int resId) {
        tipsView.setImageResource(resId);
    }

    public void setTopItem(boolean isLayoutTop) {
        this.topItem = isLayoutTop;
    }

}
