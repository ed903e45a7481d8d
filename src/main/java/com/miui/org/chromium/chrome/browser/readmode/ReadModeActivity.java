/*
 * Hosts a full-screen reader for one article: a caller passes the text through a static holder and
 * the URLs and titles in intent extras, and onNewIntent hands them to a ReadModeController that
 * renders the reader view. A bottom bar and two pop-up menus, one for theme and one for font, call
 * back into the activity, which applies themes, text sizes and orientation and stores them in
 * preferences. A title bar shows the clock and battery level while the activity is resumed, driven
 * by a shared static Handler and a static battery receiver. Leaving goes through scheduleFinish,
 * which restores the window flags and finishes after a short delay unless a new intent arrives
 * first.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import com.miui.org.chromium.chrome.R;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.bookmark.AddQuickLinkOrBookmarkActivity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import androidx.annotation.Keep;
import miui.globalbrowser.common_business.utils.ShortcutUtil;
import miui.globalbrowser.common.util.StatusBarUtils;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.ui.BaseActivity;

public class ReadModeActivity extends BaseActivity implements ReadModeBottomBar.ReadModeListener,
        MenusFontSettingLayout.OnFontSizeChangeListener, MenusThemeSettingLayout.OnThemeChangeListener,
        ReaderBrowserWebView.OnTouchFilterListener, AbsMiuiMenuLayout.OnShowingListener,
        ReadModeThemesManager.IReadModeThemeObserver, ReadModeController.OnReaderViewClickListener, ReadModeController.ReaderViewTitleObserver {
    /**
     * Static, so it is shared by every instance of this activity; clock ticks, battery redraws and
     * the delayed finish are all posted here.
     */
    public static final Handler handler = new Handler();
    /**
     * Set by start and cleared only in onPause, so a second start call before this activity pauses
     * is ignored.
     */
    private static boolean launching = false;
    /**
     * One static receiver is reused across instances and registered on the application context
     * from onResume to onPause.
     */
    private final static BatteryReceiver batteryReceiver = new BatteryReceiver();
    private ViewGroup contentContainer;
    /**
     * True between scheduleFinish and the delayed finish; onNewIntent clears it, which makes a
     * pending FinishRunnable do nothing.
     */
    private boolean exitRequested = false;
    /**
     * Requested orientation loaded from preferences in restoreReaderSettings and applied in
     * onResume.
     */
    private int orientation = 0;
    private FinishRunnable finishRunnable = new FinishRunnable();
    private ReadModeTitleBar titleBar = null;
    /**
     * Window flags as they were before enterFullscreen, used by exitFullscreen to put them back.
     */
    private int savedWindowFlags;
    private TimeUpdater timeUpdater = new TimeUpdater();
    private BatteryReceiver.BatteryListener batteryListener = new BatteryListenerImpl();
    private BatteryIndicatorUpdater batteryIndicator = new BatteryIndicatorUpdater();
    private MenusThemeSettingLayout themeSettingLayout = null;
    private MenusFontSettingLayout fontSettingLayout = null;
    private ReadModeThemesManager themeManager = null;
    private ReadModeController readModeView = null;
    private ReadModeBottomBar bottomBar;
    private BrowserWebViewFactory webViewFactory;
    private String originUrl = null;
    private String title = null;
    private String cachedSource = null;
    private String nextUrl = null;
    private String bookName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so that savedWindowFlags holds the flags from before
        // FLAG_FULLSCREEN was added.
        enterFullscreen();
        setContentView(R.layout.read_mode_layout);
        titleBar = (ReadModeTitleBar) findViewById(R.id.title_bar);
        themeManager = new ReadModeThemesManager(this.getApplicationContext());
        themeManager.registorThemeObserver(this);
        this.themeSettingLayout = new MenusThemeSettingLayout(this, themeManager.getReadModeThemeItems());
        this.fontSettingLayout = new MenusFontSettingLayout(this);
        this.themeSettingLayout.setOnShowingListener(this);
        this.fontSettingLayout.setOnShowingListener(this);

        bottomBar = (ReadModeBottomBar) findViewById(R.id.readmode_bottombar);
        bottomBar.setOnReadModeListener(this);

        contentContainer = (ViewGroup) findViewById(R.id.content_container);
        // The two menus are added to the decor view, not the content layout, and pinned to the
        // bottom with wrap-content height so they lie over the reader.
        ViewGroup decor = (ViewGroup) this.getWindow().getDecorView();
        FrameLayout.LayoutParams wcParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        wcParams.gravity = Gravity.BOTTOM;
        decor.addView(this.themeSettingLayout, wcParams);
        decor.addView(this.fontSettingLayout, wcParams);
        this.fontSettingLayout.setOnFontSizeChangeListener(this);
        this.themeSettingLayout.setOnThemeChangeListener(this);

        webViewFactory = new BrowserWebViewFactory(this.getApplicationContext());

        if (this.readModeView == null) {
            // The controller starts at the font menu's current text size; the stored size is
            // applied to the menu later, in onResume.
            this.readModeView = new ReadModeController(webViewFactory, this, false, fontSettingLayout.getSettingTextSize());
            View newView = this.readModeView.getReaderView();
            contentContainer.addView(newView);
            this.readModeView.getReaderView().setOnTouchFilterListener(this);
            this.readModeView.setOnReaderViewClickListener(this);
            this.readModeView.addReaderViewTitleObserver(this);
        }

        // The system does not call onNewIntent for the launching intent, so it is called here to
        // read the extras and start reading.
        onNewIntent(getIntent());
        if (originUrl != null) {
            // The host comes from Uri.parse; any exception while building or sending the event is
            // dropped so the activity still opens.
            try {
                Map<String, String> params = new HashMap<>();
                params.put("content_provider", Uri.parse(originUrl).getHost());
                params.put("url", originUrl);
                Analytics.trackWithParams("click_reader_mode", params);
            } catch (Exception e) {
                // Do nothing.
            }
        }

        // isInMultiWindowMode only exists from Android N; on older versions the title bar keeps
        // its layout visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            updateTitleBarVisibility(isInMultiWindowMode());
        }

        StatusBarUtils.setStatusBarDarkMode(this, true);
    }

    private void enterFullscreen() {
        savedWindowFlags = getWindow().getAttributes().flags;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void exitFullscreen() {
        // The mask is the complement of the saved flags, so each bit is set to its saved value:
        // FLAG_FULLSCREEN is cleared if it was off before enterFullscreen.
        getWindow().setFlags(savedWindowFlags, ~savedWindowFlags);
    }

    @Override
    protected void onDestroy() {
        if (themeManager != null) {
            themeManager.unRegistorThemeObserver(this);
        }
        if (this.readModeView != null) {
            this.readModeView.destroy();
        }
        AbsMiuiMenuLayout.resetCurrent();
        if (bottomBar != null) {
            bottomBar.setOnReadModeListener(null);
        }
        // Clears every pending post on the shared handler, including the clock tick, battery
        // redraw and a delayed finish.
        handler.removeCallbacksAndMessages(null);
        if (timeUpdater != null) {
            timeUpdater = null;
        }
        if (batteryIndicator != null) {
            batteryIndicator = null;
        }

        if (webViewFactory != null) {
            webViewFactory = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back first closes an open menu, then a bottom bar in transition; only when neither
            // applies does it start the delayed exit, and a repeated press during the delay does
            // nothing more.
            case KeyEvent.KEYCODE_BACK: {
                if (AbsMiuiMenuLayout.dismissCurrent()) {
                    return true;
                }
                if (bottomBar.isInTransition()) {
                    bottomBar.toggle();
                    return true;
                }
                if (!this.exitRequested) {
                    this.scheduleFinish();
                }
                return true;
            }

            case KeyEvent.KEYCODE_VOLUME_UP:
                this.onVolumeUp();
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                this.onVolumeDown();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);
        // Request code 100 matches onBookmarkClick. After a successful save the font button is
        // disabled until the next intent re-enables it.
        if (requestCode == 100 && result == RESULT_OK) {
            bottomBar.setFontButtonEnabled(false);
        }
    }

    /**
     * Volume keys page the reader; each press also toggles the bottom bar and closes any open
     * menu.
     */
    public void onVolumeDown() {
        if (this.readModeView != null) {
            this.readModeView.pageDown();
        }
        bottomBar.toggle();
        AbsMiuiMenuLayout.dismissCurrent();
    }

    public void onVolumeUp() {
        if (this.readModeView != null) {
            this.readModeView.pageUp();
        }
        bottomBar.toggle();
        AbsMiuiMenuLayout.dismissCurrent();
    }

    /**
     * Returning true for both volume keys consumes the key-up as well, so it does not reach the
     * default key handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                return true;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                return true;
            }
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    class BatteryListenerImpl implements BatteryReceiver.BatteryListener {
        @Override
        public void onBatteryChanged(int level, int scale) {
            // Stores the values and posts a redraw of the battery text on the shared handler.
            batteryIndicator.setBatteryLevels(level, scale);
        }
    }

    boolean isLandscape() {
        // Compares the default display's width and height; a square display counts as portrait.
        int height = getWindowManager().getDefaultDisplay().getHeight();

        return getWindowManager().getDefaultDisplay().getWidth() > height;
    }

    /**
     * Restores the window flags at once and finishes 300 ms later through finishRunnable.
     */
    public void scheduleFinish() {
        this.exitRequested = true;
        exitFullscreen();
        handler.postDelayed(this.finishRunnable, 300);
    }

    public class FinishRunnable implements Runnable {
        @Override
        public void run() {
            // A new intent during the delay sets exitRequested back to false, and then the finish
            // is skipped.
            if (!ReadModeActivity.this.exitRequested) {
                return;
            }

            try {
                System.gc();
            } catch (Exception ignored) {
            } finally {
                // In the finally block, so finish runs whatever happens in the gc call.
                finish();
            }
        }
    }

    protected void showMenuLayout(AbsMiuiMenuLayout menuLayout) {
        if (menuLayout != null) {
            // A menu already showing is left as is rather than shown again.
            if (!menuLayout.isShowing()) {
                menuLayout.show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Opening the options menu is used to toggle or collapse the bottom bar; returning false
        // keeps the system menu from appearing.
        if (bottomBar.isInTransition()) {
            bottomBar.toggle();
        } else {
            bottomBar.collapse();
        }
        return false;
    }

    /**
     * Only the url and title extras are put on the intent for the bookmark screen.
     */
    public Intent createBookmarkIntent(boolean isAddQuickLink, String title, String url) {
        Intent intent = new Intent(this, AddQuickLinkOrBookmarkActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);

        return intent;
    }

    @Override
    public void finish() {
        // When the reader has moved off its top page, the caller gets RESULT_OK with the URL of
        // the page now being read; otherwise no result is set here.
        if (this.readModeView != null && !this.readModeView.checkIsReadingTopPage()) {
            Intent intent = new Intent();
            intent.putExtra("url", this.readModeView.getCurrentReadPageUrl());
            setResult(RESULT_OK, intent);
        }
        super.finish();
        overridePendingTransition(0, 2130772019);
    }

    @Override
    public void onMenuDismissed() {
        // Toggles the bar back and clears the current-menu record without notifying again.
        bottomBar.toggle();
        AbsMiuiMenuLayout.dismissCurrentNotified(false);
    }

    @Override
    public void onShown() {
        bottomBar.toggle();
    }

    @Override
    public void onHidden(int hiddenDelay) {
        // The bar collapses after the same delay the menu uses to hide.
        bottomBar.collapseDelayed(hiddenDelay);
    }

    @Override
    public void onBottomBarRequested() {
        bottomBar.collapse();
    }

    @Override
    public void onReaderViewClicked() {
        bottomBar.toggle();
        AbsMiuiMenuLayout.dismissCurrent();
    }

    @Override
    public void onThemeChanged(int position) {
        // The last theme item is the night theme. Picking any other item turns night mode off and
        // stores the item as the day theme; picking the last turns night mode on but keeps the
        // stored day theme, so a later toggle back returns to it.
        if (position != themeManager.getThemeItemsSize() - 1) {
            BrowserPreferences.getInstance().setNightReadMode(false);
            themeManager.setCurrentPosition(position);
        } else {
            BrowserPreferences.getInstance().setNightReadMode(true);
        }
        selectTheme(position);
    }

    @Override
    public void onNightModeToggle() {
        // With 5 theme items and day theme 2, turning night on selects item 4 and turning it off
        // selects item 2 again.
        boolean isNightMode = !BrowserPreferences.getInstance().isNightReadMode();
        BrowserPreferences.getInstance().setNightReadMode(isNightMode);
        if (isNightMode) {
            selectTheme(themeManager.getThemeItemsSize() - 1);
        } else {
            selectTheme(themeManager.getCurrentPosition());
        }
    }


    @Override
    public void onBookmarkClick() {
        if ((this.readModeView != null)) {
            ReadModeBookMarksInfo article = this.readModeView.getCurrentReadPageInfo();
            // Request code 100 is what onActivityResult checks to disable the font button after a
            // save.
            Intent intent = createBookmarkIntent(false, article.getTitle(), article.getUrl());
            startActivityForResult(intent, 100);
        }
    }

    @Override
    public void onExit() {
        this.finish();
    }

    @Override
    public void onThemeClick() {
        bottomBar.expand();
        showMenuLayout(this.themeSettingLayout);
    }

    @Override
    public void onFontClick() {
        bottomBar.expand();
        showMenuLayout(this.fontSettingLayout);
    }

    @Override
    public void onAddToDesk() {
        // setComponent below replaces the class set by setClassName with the same dispatch
        // activity; the extras mirror those read in onNewIntent.
        Intent intent = new Intent("com.android.browser.READMODE");
        intent.setClassName(this, com.miui.org.chromium.chrome.browser.readmode.ReadModeDispatchActivity.class.getName());
        intent.setComponent(new ComponentName(this.getApplicationContext(), ReadModeDispatchActivity.class));
        ReadModeBookMarksInfo article = readModeView.getCurrentReadPageInfo();
        intent.putExtra("KEY", "#NULL$");
        intent.putExtra("TITLE", article.getTitle());
        intent.putExtra("BOOKNAME", article.getTitle());
        intent.putExtra("ORIGIN_URL", article.getUrl());
        // The shortcut is labelled with the article title and uses a bundled drawable as its icon.
        ShortcutUtil.addShortcut(this, article.getTitle(),
                null, R.drawable.ic_launcher_background, intent);
    }

    public static class BatteryReceiver extends BroadcastReceiver {
        BatteryListener listener = null;

        public void setListener(BatteryListener l) {
            listener = l;
        }

        /**
         * Clears only if the given listener is the one registered, so a pausing instance cannot
         * remove a listener set by another instance.
         */
        public void clearListener(BatteryListener l) {
            if (listener == l) {
                listener = null;
            }
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Level defaults to 0 and scale to 100 when the broadcast lacks them.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // Reads the field once so the null check and the call use the same listener.
                BatteryListener l = listener;
                if (l != null) {
                    l.onBatteryChanged(level, scale);
                }
            }
        }

        public interface BatteryListener {
            void onBatteryChanged(int level, int scale);
        }
    }

    public class TimeUpdater implements Runnable {
        public void stopUpdates() {
            handler.removeCallbacks(this);
        }

        /**
         * Removes any pending tick before posting, so repeated starts never run two chains of
         * ticks.
         */
        public void startUpdates() {
            this.stopUpdates();
            handler.post(this);
        }

        @Override
        public void run() {
            // Shows the current time and reposts itself every 30 seconds until stopUpdates or
            // onDestroy clears the handler.
            Date date = new Date(System.currentTimeMillis());
            String timeText = formatTime(date.getHours(), date.getMinutes());
            titleBar.setTime(timeText);
            handler.postDelayed(this, 30000L);
        }

        /**
         * Pads hour and minute to two digits after two leading spaces: hour 9 and minute 5 give "
         * 09:05", hour 14 and minute 30 give "  14:30".
         */
        String formatTime(int hour, int minute) {
            StringBuilder sb = new StringBuilder(8);

            sb.append("  ");
            if (hour < 10) {
                sb.append("0");
                sb.append(hour);
            } else {
                sb.append(hour);
            }
            sb.append(":");
            if (minute < 10) {
                sb.append("0");
                sb.append(minute);
            } else {
                sb.append(minute);
            }

            return sb.toString();
        }
    }

    public class BatteryIndicatorUpdater implements Runnable {
        int batteryLevel;
        int batteryScale;

        public void setBatteryLevels(int level, int scale) {
            batteryLevel = level;
            batteryScale = scale;
            // Drops a redraw not yet run, so only the latest levels are drawn.
            handler.removeCallbacks(this);
            handler.post(this);
        }

        @Override
        public void run() {
            // Integer percent of level over scale: level 45 of scale 100 gives "45", level 3 of
            // scale 4 gives "75".
            String energy = "" + batteryLevel * 100 / batteryScale;
            if (!TextUtils.isEmpty(energy)) {
                titleBar.setEnergy(energy);
            }
        }
    }

    /**
     * Applies the item's colours to the menu check mark, title bar, content background and reader,
     * then switches the window theme through the manager, which calls back onWindowThemeChanged.
     */
    private void selectTheme(int position) {
        themeSettingLayout.setCheck(position);
        ReadModeThemesManager.MiuiThemeItem colors = themeManager.getReadModeThemeItems().get(position);
        titleBar.setColors(colors.getBgColor(), colors.getFontColor());
        contentContainer.setBackgroundColor(colors.getBgColor());

        if (this.readModeView != null) {
            this.readModeView.setTheme(colors.getBgColor(),
                    colors.getFontColor());
        }

        applyThemeItem(position);
    }

    private void restoreReaderSettings() {
        // A negative stored size means none has been saved, and the font menu's own size is used.
        int textSize = KvPrefs.getReadmodeTextSize();

        if (textSize < 0) {
            textSize = fontSettingLayout.getTextSize();
        }
        fontSettingLayout.setProgress(textSize);
        orientation = KvPrefs.getReadmodeOrientation();
    }

    /**
     * Applies the theme at the given position.
     *
     * @param position index of the theme
     */
    private void applyThemeItem(int position) {
        themeManager.setTheme(themeManager.getThemeItem(position).getTheme());
    }

    /**
     * Switches between portrait and landscape and stores the choice.
     */
    @Override
    public void onOrientationToggle() {
        // The requested value is the opposite of the current shape: 1 is
        // SCREEN_ORIENTATION_PORTRAIT and 0 is SCREEN_ORIENTATION_LANDSCAPE, so a landscape screen
        // asks for portrait and a portrait one for landscape.
        int newOrientation = isLandscape() ? 1 : 0;
        KvPrefs.setReadmodeOrientation(newOrientation);
        setRequestedOrientation(newOrientation);
        bottomBar.setWindowOrientation(newOrientation);
    }

    @Override
    public void onProgress(int loadProgress) {
        // The font menu's progress value is saved as the text size, which restoreReaderSettings
        // reads back on the next resume.
        KvPrefs.setReadmodeTextSize(loadProgress);
    }

    @Override
    public void onWindowThemeChanged(ReadModeThemesManager.READMODE_THEME themeConfig, AbsReadModeTheme readModeSettings) {
        // Passes the window theme on to the bottom bar and both menus so their colours follow the
        // reading theme.
        bottomBar.onWindowThemeChanged(themeConfig, readModeSettings);
        fontSettingLayout.onWindowThemeChanged(themeConfig, readModeSettings);
        themeSettingLayout.onWindowThemeChanged(themeConfig, readModeSettings);
    }

    @Override
    public void onTextSizeChanged(WebSettings.TextSize value) {
        if (this.readModeView != null) {
            this.readModeView.setTextSize(value);
        }
    }

    @Override
    public void onReadingTitleChanged(String title) {
        if (titleBar != null) {
            titleBar.setTitle(title);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the clock, detaches this listener and unregisters the receiver from the
        // application context, undoing the registration made in onResume.
        timeUpdater.stopUpdates();
        batteryReceiver.clearListener(batteryListener);
        this.getApplication().unregisterReceiver(batteryReceiver);
        // Clearing the flag here lets the next start call open the reader again.
        ReadModeActivity.launching = false;
        if (this.readModeView != null) {
            this.readModeView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must run before the orientation is requested, since it loads the stored orientation into
        // the field.
        restoreReaderSettings();
        ReadModeManager.getInstance().setListener(null);
        setRequestedOrientation(orientation);
        bottomBar.setWindowOrientation(orientation);
        batteryReceiver.setListener(batteryListener);
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the last battery state at once
        // and the level shows without waiting.
        this.getApplication().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        timeUpdater.startUpdates();
        // Night mode picks the last theme item, otherwise the stored day theme.
        if (BrowserPreferences.getInstance().isNightReadMode()) {
            selectTheme(themeManager.getThemeItemsSize() - 1);
        } else {
            selectTheme(themeManager.getCurrentPosition());
        }
        if (this.readModeView != null) {
            this.readModeView.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    @Keep
    public void onMultiWindowModeChanged(boolean inMultiWindowMode) {
        updateTitleBarVisibility(inMultiWindowMode);
    }

    private void updateTitleBarVisibility(boolean inMultiWindowMode) {
        // In multi-window mode the title bar, with its clock and battery, is hidden to give the
        // reader the whole window.
        if (inMultiWindowMode) {
            titleBar.setVisibility(View.GONE);
        } else {
            titleBar.setVisibility(View.VISIBLE);
        }
    }

    public static void start(Activity from, String bookName, String title, String content, String nextUrl, String sourceUrl) {
        if (launching) {
            return;
        }
        launching = true;

        // The content goes through the static holder, not an intent extra; onNewIntent takes it
        // and clears the holder.
        UrlHolder.getInstance().setUrl(content);
        Intent readModeIntent = new Intent(from, ReadModeActivity.class);
        readModeIntent.putExtra("ORIGIN_URL", sourceUrl);
        readModeIntent.putExtra("TITLE", title);
        readModeIntent.putExtra("BOOKNAME", bookName);
        readModeIntent.putExtra("NEXT_URL", nextUrl);
        from.startActivity(readModeIntent);
        // The enter animation is set on the calling activity right after startActivity.
        from.overridePendingTransition(R.anim.activity_open_enter, 0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        getWindow().getDecorView().setVisibility(View.VISIBLE);
        // A new intent cancels an exit that scheduleFinish has already begun.
        this.exitRequested = false;

        this.originUrl = intent.getStringExtra("ORIGIN_URL");
        this.title = intent.getStringExtra("TITLE");
        this.nextUrl = intent.getStringExtra("NEXT_URL");
        this.bookName = intent.getStringExtra("BOOKNAME");
        @SuppressWarnings("unused") String bookId = intent.getStringExtra("BOOKID");
        @SuppressWarnings("unused") String author = intent.getStringExtra("AUTHOR");
        @SuppressWarnings("unused") String coverUrl = intent.getStringExtra("COVER");

        // Reading and clearing the holder together means a later intent that did not come through
        // start gets null content.
        this.cachedSource = UrlHolder.getInstance().getUrl();
        UrlHolder.getInstance().setUrl(null);

        bottomBar.toggle();
        bottomBar.setFontButtonEnabled(true);
        AbsMiuiMenuLayout.dismissCurrent();
        // The book name is preferred as the title; an empty or missing name falls back to the
        // title extra.
        if (bookName != null && !bookName.isEmpty()) {
            titleBar.setTitle(bookName);
        } else {
            titleBar.setTitle(title);
        }

        this.readModeView.enterReadingMode(this.originUrl, this.title, this.cachedSource, this.nextUrl);
    }

    /**
     * One static holder for the content string, written by start and emptied by onNewIntent.
     */
    private static class UrlHolder {
        private String url;
        private static final UrlHolder instance = new UrlHolder();

        public static UrlHolder getInstance() {
            return instance;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
