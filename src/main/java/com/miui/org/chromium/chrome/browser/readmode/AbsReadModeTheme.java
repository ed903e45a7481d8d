/*
 * A base for theme families: each subclass returns the divider drawable, the menu text colour and
 * a drawable resource id for every read mode button and panel. Subclasses can use mContext and
 * mMainColor to choose them. The constructor only stores the two values.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * The look of the read mode bars and menus for one theme family (day or night): the menu text
 * colour, the divider and the icon and background of each button and panel.
 */
public abstract class AbsReadModeTheme {
    protected Context mContext;
    /**
     * The font colour of the theme the family was made for.
     */
    protected int mMainColor;

    public AbsReadModeTheme(Context context, int mainColor) {
        mContext = context;
        mMainColor = mainColor;
    }

    /**
     * Returns a ready Drawable, unlike the getters below.
     */
    public abstract Drawable getDivider();

    /**
     * Returns a colour value, not a resource id.
     */
    public abstract int getMenuTextColor();

    /**
     * Each ...Resource getter returns a resource id for one button or panel of the bars and menus.
     */
    public abstract int getAddToDeskResource();

    public abstract int getBookMarkResource();

    public abstract int getBottomBarBgResource();

    public abstract int getExitReadModeLandscapeResource();

    public abstract int getExitReadModeResource();

    public abstract int getFontSettingBiggerResource();

    public abstract int getFontSettingResource();

    public abstract int getFontSettingSmallerResource();

    public abstract int getMoreMenusResource();

    public abstract int getNightModeResource();

    public abstract int getSwitchHVResource();

    public abstract int getThemeSettingResource();
}
