/*
 * Daytime variant of the reading-mode theme, returning the normal divider color, menu text color
 * and toolbar drawables. The divider is created once in the constructor and shared by every
 * getDivider call, while the text color is looked up through the inherited mContext each time it
 * is asked for.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mi.globalbrowser.mini.R;

public class ReadModeTheme_Normal extends AbsReadModeTheme {

    private Drawable mDivider = null;
    public ReadModeTheme_Normal(Context context , int mainColor) {
        super(context , mainColor);
        // Replaces the initial null before any getter can run, so getDivider always returns this
        // one instance.
        mDivider =  new DividerDrawable(context.getResources().getColor(R.color.readmode_divider) ,1);
    }

    @Override
    public Drawable getDivider(){
        return mDivider;
    }

    @Override
    public int getMenuTextColor() {
        // Reads portrait_menu_text_color from resources on every call.
        return mContext.getResources().getColor(R.color.portrait_menu_text_color);
    }

    @Override
    public int getAddToDeskResource() {
        return R.drawable.action_readmode_addtodesk;
    }

    @Override
    public int getBookMarkResource() {
        return R.drawable.action_readmode_bookmark;
    }

    @Override
    public int getBottomBarBgResource() {
        return R.drawable.bottom_bar_bg;
    }

    @Override
    public int getExitReadModeLandscapeResource() {
        return R.drawable.landscape_menu_exit;
    }

    @Override
    public int getExitReadModeResource() {
        return R.drawable.action_readmode_exit;
    }

    @Override
    public int getFontSettingBiggerResource() {
        return R.drawable.readmode_textsize_larger;
    }

    @Override
    public int getFontSettingResource() {
        return R.drawable.action_readmode_fontsetting;
    }

    @Override
    public int getFontSettingSmallerResource() {
        return R.drawable.readmode_textsize_smaller;
    }

    @Override
    public int getMoreMenusResource() {
        return R.drawable.action_readmode_moremenus;
    }

    @Override
    public int getNightModeResource() {
        return R.drawable.action_readmode_nightmode;
    }

    @Override
    public int getSwitchHVResource() {
        return R.drawable.action_readmode_switchhv;
    }

    @Override
    public int getThemeSettingResource() {
        return R.drawable.action_readmode_themesetting;
    }

}
