/*
 * Builds the list of selectable reading-mode themes from three parallel resource arrays and
 * remembers the selected position across sessions through KvPrefs. Every item but the last is a
 * normal theme, and the last is the night theme. One theme object per kind is kept in mThemes.
 * setTheme switches between the two kinds and passes the matching theme object to registered
 * observers.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import android.content.Context;

import com.mi.globalbrowser.mini.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common_business.provider.KvPrefs;

public final class ReadModeThemesManager {

    /**
     * One selectable entry: its kind, display name and the background and font colors taken from
     * the same index of the resource arrays.
     */
    public static class  MiuiThemeItem{
        private READMODE_THEME mTheme;
        private String mName;
        private int mFontColor;
        private int mBgColor;

        public MiuiThemeItem(READMODE_THEME th , String name , int bgColor , int fontColor){
            mTheme = th;
            mName = name;
            mBgColor = bgColor;
            mFontColor = fontColor;
        }

        public READMODE_THEME getTheme(){
            return mTheme;
        }

        public String getName(){
            return mName;
        }

        public int getBgColor(){
            return mBgColor;
        }
        public int getFontColor(){
            return mFontColor;
        }
    }

    public interface IReadModeThemeObserver{
        void onWindowThemeChanged(READMODE_THEME mCurrentTheme, AbsReadModeTheme absTheme);
    }

    private List<MiuiThemeItem> mMiuiReadmodeThemeItems;
    private Map<READMODE_THEME ,AbsReadModeTheme> mThemes;
    /**
     * Null until the first setTheme, so the first real theme always triggers a notification.
     */
    private READMODE_THEME mCurrentTheme ;
    /**
     * Index into mMiuiReadmodeThemeItems, restored from KvPrefs and clamped in the constructor.
     */
    private int mCurrentPosition = 0;
    private List<IReadModeThemeObserver> mObservers;

    public ReadModeThemesManager(Context context){

        // The color arrays are indexed by the name array's positions, so they need at least as
        // many entries, and the name array must not be empty.
        final String[] miuiReadmodeThemeItems = context.getResources().getStringArray(R.array.menu_theme_setting);
        final int[] miuiReadModeThemeBgColors = context.getResources().getIntArray(R.array.readmode_theme_bgcolors);
        final int[] miuiReadModeThemeFontColors = context.getResources().getIntArray(R.array.readmode_theme_fontcolors);

        final int itemSize = miuiReadmodeThemeItems.length;
        mMiuiReadmodeThemeItems = new ArrayList<>();

        // all entries but the last are normal themes, the last one is the night theme
        for(int i=0 ; i<itemSize-1 ; i++){
            // For example, five names give four NORMAL items (indices 0 to 3) and one NIGHT item
            // (index 4).
            mMiuiReadmodeThemeItems.add(new MiuiThemeItem(
                    READMODE_THEME.NORMAL ,
                    miuiReadmodeThemeItems[i] ,miuiReadModeThemeBgColors[i],
                    miuiReadModeThemeFontColors[i]));
        }

        mMiuiReadmodeThemeItems.add(new MiuiThemeItem(READMODE_THEME.NIGHT,
                miuiReadmodeThemeItems[itemSize-1] ,miuiReadModeThemeBgColors[itemSize-1],
                miuiReadModeThemeFontColors[itemSize-1]));

        // Clamped into 0 to size-1; for example, a stored 7 with five items becomes 4, and a
        // stored -1 becomes 0.
        mCurrentPosition = KvPrefs.getReadmodeThemePosition();
        if(mCurrentPosition > mMiuiReadmodeThemeItems.size()-1){
            mCurrentPosition = mMiuiReadmodeThemeItems.size()-1;
        }

        if(mCurrentPosition < 0){
            mCurrentPosition = 0;
        }
        // Only the first and last items feed the two theme objects, so every NORMAL item shares
        // the first item's font color.
        MiuiThemeItem defaultTh = mMiuiReadmodeThemeItems.get(0);
        MiuiThemeItem nightTh =  mMiuiReadmodeThemeItems.get(mMiuiReadmodeThemeItems.size()-1);
        mThemes =  new HashMap<>();
        mThemes.put(READMODE_THEME.NORMAL , new ReadModeTheme_Normal(context , defaultTh.getFontColor()));
        mThemes.put(READMODE_THEME.NIGHT ,  new ReadModeTheme_Night(context ,nightTh.getFontColor() ));
    }

    public List<MiuiThemeItem> getReadModeThemeItems(){
        return mMiuiReadmodeThemeItems;
    }

    public MiuiThemeItem getThemeItem(int index){
        // Out-of-range indexes are clamped to the nearest end instead of throwing.
        if(index < 0){
            index = 0;
        }else if(index > mMiuiReadmodeThemeItems.size()-1){
            index = mMiuiReadmodeThemeItems.size()-1;
        }
        return mMiuiReadmodeThemeItems.get(index);
    }

    public int getCurrentPosition(){
        return mCurrentPosition;
    }

    public void setCurrentPosition(int position){
        // Stored and persisted without clamping; the constructor clamps the value when it is next
        // loaded.
        mCurrentPosition = position;
        KvPrefs.setReadmodeThemePosition(position);
    }

    public int getThemeItemsSize(){
        return mMiuiReadmodeThemeItems.size();
    }

    public void setTheme(READMODE_THEME to){

        if(to ==null ){
            return ;
        }
        // Null and unchanged themes are ignored. Observers are told before mCurrentTheme is
        // updated.
        if(mCurrentTheme != to){
            notifyThemeChange(to);
            mCurrentTheme = to;
        }
    }

    /**
     * The parameter shadows the field and holds the new theme; each observer also receives that
     * theme's object from mThemes.
     */
    private void notifyThemeChange(READMODE_THEME mCurrentTheme){
        if(null == mObservers){
            return;
        }
        for(IReadModeThemeObserver observer : mObservers){
            observer.onWindowThemeChanged(mCurrentTheme , mThemes.get(mCurrentTheme));
        }
    }

    public void registorThemeObserver(IReadModeThemeObserver o){
        // Null is ignored, and an observer already in the list is not added a second time.
        if(null == o){
            return;
        }
        if(null == mObservers){
            mObservers = new ArrayList<>();
        }
        if(!mObservers.contains(o)){
            mObservers.add(o);
        }
    }

    public void unRegistorThemeObserver(IReadModeThemeObserver o){
        if(null == o || null == mObservers){
            return;
        }
        mObservers.remove(o);
    }


    public enum READMODE_THEME{
        NIGHT , NORMAL
    }
}
