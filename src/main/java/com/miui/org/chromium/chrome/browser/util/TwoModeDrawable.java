/*
 * Holds a normal drawable at level 0 and a night-mode drawable at level 1, switched by setting the
 * level. The second drawable is loaded only when night mode first needs it. Bounds and state
 * changes are passed to both children so the drawable sizes itself from the first.
 */
package com.miui.org.chromium.chrome.browser.util;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Build;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;

/**
 * A Drawable wraps two Drawable levels from the resource,
 * Note: the size depends on the first level.
 */
public class TwoModeDrawable extends LevelListDrawable {
    protected final Context mContext;
    private final Drawable mFirstLevelDrawable;
    protected Drawable mSecondLevelDrawable;

    /**
     * Only set by the resource-id constructor; the other constructor leaves it at 0.
     */
    private int mSecondLevelResourceId;

    public TwoModeDrawable(Context context, int firstId, int secondId) {
        mContext = context;
        mFirstLevelDrawable = context.getResources().getDrawable(firstId);
        super.addLevel(0, 0, mFirstLevelDrawable);
        mSecondLevelResourceId = secondId;
        // On M and later with night reading mode already on, the second level is loaded at once,
        // but the level itself is still 0 until updateNitghtMode is called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && BrowserPreferences.getInstance().isNightReadMode()) {
            getSecondLevelDrawable();
        }
    }

    public TwoModeDrawable(Context context, Drawable drawable) {
        mContext = context;
        mFirstLevelDrawable = drawable;
        super.addLevel(0, 0, mFirstLevelDrawable);
    }

    /**
     * Creates the second drawable before switching, so level 1 always has a drawable to show.
     */
    public void updateNitghtMode(boolean isOn) {
        if (isOn) {
            getSecondLevelDrawable();
        }
        setLevel(isOn ? 1 : 0);
    }

    @Override
    public void addLevel(int low, int high, Drawable drawable) {
        // Blocks outside callers from adding levels; this class adds its own two levels through
        // super.addLevel.
        throw new UnsupportedOperationException();
    }

    public Drawable getFirstLevelDrawable() {
        return mFirstLevelDrawable;
    }

    protected void createSecondLevelDrawable() {
        mSecondLevelDrawable = mContext.getResources().getDrawable(mSecondLevelResourceId);
    }

    /**
     * On first call, registers level 1 and copies the first drawable's bounds and state, so it
     * matches even when created after layout.
     */
    public Drawable getSecondLevelDrawable() {
        if (mSecondLevelDrawable == null) {
            createSecondLevelDrawable();
            super.addLevel(1, 1, mSecondLevelDrawable);
            mSecondLevelDrawable.setBounds(mFirstLevelDrawable.getBounds());
            mSecondLevelDrawable.setState(mFirstLevelDrawable.getState());
        }
        return mSecondLevelDrawable;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mFirstLevelDrawable.setBounds(bounds);
        if (mSecondLevelDrawable != null) {
            mSecondLevelDrawable.setBounds(bounds);
        }
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Only the first drawable's result is returned, so a state change that affects only the
        // second drawable does not trigger a redraw.
        boolean result = mFirstLevelDrawable.setState(state);
        if (mSecondLevelDrawable != null) {
            mSecondLevelDrawable.setState(state);
        }
        return result;
    }
}
