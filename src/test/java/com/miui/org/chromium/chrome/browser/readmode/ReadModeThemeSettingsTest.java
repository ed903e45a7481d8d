/*
 * Exercises the theme manager, the theme menu and the static current-menu tracking on a bare
 * Activity. The menu is built from the manager's item list; picks reach a listener, while
 * recolouring reaches whatever observers are registered on the manager. The stored theme position
 * goes through KvPrefs, which setUp binds to this test's Application. The static current-menu slot
 * is reset first, so a menu left showing by one test cannot answer dismissCurrent in the next.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * Read mode's theme settings: the theme menu offers the themes of the app's resources (the night
 * theme last), a tap picks a theme once, the day theme chosen is kept across a restart, and the
 * day and night families colour the menus; the menus slide in and out one at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadModeThemeSettingsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // A plain Activity is enough: the menus are ordinary views that only need a context and,
        // for showing, a window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KvPrefs.initPrefs(activity.getApplication());
        // Clears the static record of the menu currently showing, which would otherwise carry over
        // between tests.
        AbsMiuiMenuLayout.resetCurrent();
    }

    private ViewGroup themeItems(MenusThemeSettingLayout menu) {
        // Walks down from the view with this id: its first child is a scroll container whose first
        // child holds one row per theme.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) menu.findViewById(2131297253)).getChildAt(0);
        return (ViewGroup) scroll.getChildAt(0);
    }

    @Test
    public void themeMenuListsThemesAndTapPicksOnce() {
        ReadModeThemesManager themes = new ReadModeThemesManager(activity);
        MenusThemeSettingLayout menu = new MenusThemeSettingLayout(activity, themes.getReadModeThemeItems());
        List<Integer> picked = new ArrayList<>();
        menu.setOnThemeChangeListener(picked::add);

        ViewGroup items = themeItems(menu);
        // The manager yields four themes, so rows 0 to 3; row 3 is night and row 2 is the normal
        // day theme.
        assertEquals(4, items.getChildCount());
        assertEquals("Parchment", ((TextView) items.getChildAt(1).findViewById(2131296275)).getText().toString());
        assertEquals(ReadModeThemesManager.READMODE_THEME.NIGHT, themes.getThemeItem(3).getTheme());
        assertEquals(ReadModeThemesManager.READMODE_THEME.NORMAL, themes.getThemeItem(2).getTheme());

        items.getChildAt(2).performClick();
        // The second tap on the row already picked must not reach the listener again, so picked
        // holds a single 2.
        items.getChildAt(2).performClick();
        assertEquals(List.of(2), picked);
        assertEquals(2, menu.getCurrentThemePosition());
        assertTrue(items.getChildAt(2).findViewById(2131296276).isSelected());

        // Checking from code moves the mark without telling the listener.
        menu.setCheck(0);
        assertTrue(items.getChildAt(0).findViewById(2131296276).isSelected());
        assertFalse(items.getChildAt(2).findViewById(2131296276).isSelected());
        // 7 is past the last row, so the position stays at 0 and the listener still saw only the
        // tap.
        menu.setCheck(7);
        assertEquals(0, menu.getCurrentThemePosition());
        assertEquals(List.of(2), picked);
    }

    @Test
    public void dayThemeIsKeptAcrossRestartAndClamped() {
        // A fresh manager reads the stored position back, which is how a restart is modelled here.
        new ReadModeThemesManager(activity).setCurrentPosition(1);
        assertEquals(1, new ReadModeThemesManager(activity).getCurrentPosition());

        KvPrefs.setReadmodeThemePosition(9);
        // A stored 9 is clamped to the last index, 3, and -1 is raised to 0.
        assertEquals(3, new ReadModeThemesManager(activity).getCurrentPosition());
        KvPrefs.setReadmodeThemePosition(-1);
        assertEquals(0, new ReadModeThemesManager(activity).getCurrentPosition());
        // An out-of-range index such as -5 gives the first item, whose background is opaque white.
        assertEquals(0xFFFFFFFF, new ReadModeThemesManager(activity).getThemeItem(-5).getBgColor());
    }

    @Test
    public void switchingFamilyRecoloursMenusOnlyOnChange() {
        ReadModeThemesManager themes = new ReadModeThemesManager(activity);
        MenusThemeSettingLayout menu = new MenusThemeSettingLayout(activity, themes.getReadModeThemeItems());
        List<ReadModeThemesManager.READMODE_THEME> seen = new ArrayList<>();
        // The menu is itself an observer and recolours its own views when the family changes.
        themes.registorThemeObserver(menu);
        themes.registorThemeObserver((theme, family) -> seen.add(theme));

        themes.setTheme(ReadModeThemesManager.READMODE_THEME.NIGHT);
        // Repeating NIGHT is not a change, so seen gets only one NIGHT entry from these two calls.
        themes.setTheme(ReadModeThemesManager.READMODE_THEME.NIGHT);
        TextView title = menu.findViewById(2131297254);
        int nightText = activity.getResources().getColor(com.mi.globalbrowser.mini.R.color.readmode_portrait_menu_text_color_night);
        assertEquals(nightText, title.getCurrentTextColor());

        themes.setTheme(ReadModeThemesManager.READMODE_THEME.NORMAL);
        int dayText = activity.getResources().getColor(com.mi.globalbrowser.mini.R.color.portrait_menu_text_color);
        assertEquals(dayText, title.getCurrentTextColor());
        assertEquals(List.of(ReadModeThemesManager.READMODE_THEME.NIGHT, ReadModeThemesManager.READMODE_THEME.NORMAL), seen);

        themes.unRegistorThemeObserver(menu);
        // The menu has stopped observing, so it keeps the day text colour while the lambda still
        // records NIGHT.
        themes.setTheme(ReadModeThemesManager.READMODE_THEME.NIGHT);
        assertEquals(dayText, title.getCurrentTextColor());
        // A null theme is not passed on: seen stays at three entries (night, normal, night).
        themes.setTheme(null);
        assertEquals(3, seen.size());
    }

    @Test
    public void menusShowOneAtATimeAndBackHidesTheCurrentOne() {
        ReadModeThemesManager themes = new ReadModeThemesManager(activity);
        MenusThemeSettingLayout first = new MenusThemeSettingLayout(activity, themes.getReadModeThemeItems());
        MenusThemeSettingLayout second = new MenusThemeSettingLayout(activity, themes.getReadModeThemeItems());
        List<String> events = new ArrayList<>();
        AbsMiuiMenuLayout.OnShowingListener listener = new AbsMiuiMenuLayout.OnShowingListener() {
            @Override
            public void onHidden(int duration) {
                events.add("hidden " + duration);
            }

            @Override
            public void onShown() {
                events.add("shown");
            }
        };
        first.setOnShowingListener(listener);
        second.setOnShowingListener(listener);
        // Only the first menu is attached to the window; the second is shown and dismissed while
        // detached.
        activity.addContentView(first, new LinearLayout.LayoutParams(-1, -2));

        // Nothing is showing yet, so there is nothing to dismiss.
        assertFalse(AbsMiuiMenuLayout.dismissCurrent());
        first.show();
        // Showing a menu that is already showing fires no second onShown.
        first.show();
        assertTrue(first.isShowing());
        assertTrue(AbsMiuiMenuLayout.dismissCurrent());
        assertFalse(first.isShowing());
        // Dismissing through the static slot hides the menu and reports a hide duration of 300.
        assertEquals(List.of("shown", "hidden 300"), events);

        second.show();
        // The false argument dismisses without calling onHidden, so the event list gains only the
        // second "shown".
        assertTrue(AbsMiuiMenuLayout.dismissCurrentNotified(false));
        assertFalse(second.isShowing());
        assertFalse(AbsMiuiMenuLayout.dismissCurrent());
        assertEquals(List.of("shown", "hidden 300", "shown"), events);
        // Drains tasks the show and hide calls posted, so none leak into later tests.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
