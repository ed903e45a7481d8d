/*
 * Night variant of the reading-mode theme. It supplies a divider in the night divider color, the
 * night menu text color and night drawables for each toolbar and menu action. The divider is built
 * once in the constructor and returned on every call, while the text color is read from resources
 * on each call through the inherited mContext.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.mi.globalbrowser.mini.R;

public class ReadModeTheme_Night extends AbsReadModeTheme {

    private Drawable mDivider;
    public ReadModeTheme_Night(Context context, int mainColor) {
        super(context , mainColor);
        // Built once, so every caller of getDivider shares the same drawable instance.
        mDivider = new DividerDrawable(context.getResources().getColor(R.color.readmode_divider_night) ,1);

    }

    @Override
    public Drawable getDivider(){
        return mDivider;
    }

    @Override
    public int getMenuTextColor() {
        // Resolved from resources on every call rather than cached.
        return mContext.getResources().getColor(R.color.readmode_portrait_menu_text_color_night);
    }

    @Override
    public int getAddToDeskResource() {
        return R.drawable.action_readmode_addtodesk_night;
    }

    @Override
    public int getBookMarkResource() {
        return R.drawable.action_readmode_bookmark_night;
    }

    @Override
    public int getBottomBarBgResource() {
        return R.drawable.bottom_bar_night_bg;
    }

    @Override
    public int getExitReadModeLandscapeResource() {
        return R.drawable.landscape_menu_exit_night;
    }

    @Override
    public int getExitReadModeResource() {
        // Portrait exit uses portrait_menu_exit, which has no night suffix, unlike the other night
        // drawables here.
        return R.drawable.portrait_menu_exit;
    }

    @Override
    public int getFontSettingBiggerResource() {
        return R.drawable.readmode_textsize_larger_night;
    }

    @Override
    public int getFontSettingResource() {
        return R.drawable.action_readmode_fontsetting_night;
    }

    @Override
    public int getFontSettingSmallerResource() {
        return R.drawable.readmode_textsize_smaller_night;
    }

    @Override
    public int getMoreMenusResource() {
        return R.drawable.action_readmode_moremenus_night;
    }

    @Override
    public int getNightModeResource() {
        return R.drawable.action_readmode_nightmode_night;
    }

    @Override
    public int getSwitchHVResource() {
        return R.drawable.action_readmode_switchhv_night;
    }

    @Override
    public int getThemeSettingResource() {
        return R.drawable.action_readmode_themesetting_night;
    }
}
