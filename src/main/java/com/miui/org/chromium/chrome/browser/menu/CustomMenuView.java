/*
 * Builds the browser's menu panel: an account header, a scrolling list of ListMenuItem rows and a
 * bottom bar of icon buttons, all created in the constructor from id arrays. Every click is passed
 * to the ChromeMenu given to the constructor, together with a callback that re-reads the switch
 * states from BrowserPreferences and the current tab. bindTab stores the tab and pushes its URL
 * into a BehaviorSubject, whose bookmark lookup drives the bookmark icon; it also syncs the
 * selections. Night mode and page-load events arrive through ObserverManager, and release()
 * disposes the subscription and unregisters both listeners.
 */
package com.miui.org.chromium.chrome.browser.menu;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import miui.globalbrowser.common.util.StatusBarUtils;
import com.miui.org.chromium.chrome.browser.adblock.AdCheckHelper;
import com.miui.org.chromium.chrome.browser.adblock.AdblockPlusHelper;
import com.miui.org.chromium.chrome.browser.external.BookmarkDatabase;
import com.miui.org.chromium.chrome.browser.external.ViewUtils;
import com.miui.org.chromium.chrome.browser.signin.AccountProfile;
import com.miui.org.chromium.chrome.browser.signin.AccountUtils;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.translate.TranslateUtils;

import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.util.ActivityUtils;
import miui.globalbrowser.common.util.CompatUtils;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.notify.listener.PageLoadListener;

public class CustomMenuView extends LinearLayout implements View.OnClickListener, NightModeListener,
        AccountUtils.AccountCallback, PageLoadListener {
    private ScrollView scrollView;
    private ViewGroup avatarContainer;
    private ImageView avatarImage;
    private TextView nameText;
    private TextView statusText;
    private AppCompatImageView moreIcon;

    private ImageView leftBackground;
    private ImageView rightBackground;

    private LinearLayout menuGroup;
    private ListMenuItem bookmarkItem;
    private ListMenuItem incognitoItem;
    private ListMenuItem cookieSettingsItem;
    private ListMenuItem dataSaverItem;
    private ListMenuItem nightModeItem;
    private ListMenuItem translateItem;
    private ListMenuItem adBlockItem;
    private ListMenuItem desktopItem;
    private ListMenuItem findInPageItem;

    private LinearLayout bottomBar;
    private AppCompatImageView settingsIcon;
    private AppCompatImageView exitIcon;
    private AppCompatImageView bookmarkIcon;
    private AppCompatImageView shareIcon;

    /**
     * The order here is the order items are added to menuGroup. The cookie settings id must come
     * after the incognito id, because creating the cookie settings item calls
     * updateCookieSettingsVisibility(), which reads incognitoItem.
     */
    private final int[] menuItemIds = new int[] {
            2131296349,
            2131296351,
            2131296342,
            2131296353,
            2131296337,
            2131296355,
            2131296369,
            2131296366,
            2131296347
    };

    /**
     * Ids in this array get a switch in createMenuItem, and every other menu id gets a right arrow
     * instead. Each entry also appears in menuItemIds.
     */
    private final int[] switchItemIds = new int[] {
            2131296351,
            2131296337,
            2131296353,
            2131296355,
            2131296369
    };

    /**
     * The order in which the bottom bar buttons are added. Each button takes an equal weighted
     * share of the bar.
     */
    private final int[] bottomIconIds = new int[] {
            2131296358,
            2131296341,
            2131296359,
            2131296346
    };

    /**
     * The bookmark lookup subscription made by subscribeUrlChanges. It is disposed in release().
     */
    private Disposable subscription;
    /**
     * Created as a field so it exists before the constructor subscribes to it. Each value is a URL
     * to look up, and as a BehaviorSubject it replays the latest URL to the subscriber.
     */
    private BehaviorSubject<String> urlSubject = BehaviorSubject.create();

    /**
     * Set only by bindTab with a non-null tab. While it is null, bookmark updates are ignored.
     */
    private Tab currentTab;
    private Context context;
    private ChromeMenu menuCallback;
    /**
     * Pixel insets read in the constructor after initViews. updateLayoutHeight subtracts them from
     * the non-portrait height and adds them to its return value.
     */
    private int topInset;
    private int bottomInset;

    /**
     * The last profile from onAccountLoaded, cleared on failure. refreshAvatar reuses it instead
     * of fetching again while it still matches the signed-in account.
     */
    private AccountProfile userInfo;

    /**
     * Order matters here: initViews builds every view and applies the current night mode before
     * the listeners are registered, so callbacks arriving after registration find all items and
     * icons created.
     */
    public CustomMenuView(Context context, ChromeMenu proxy) {
        super(context);
        this.context = context;
        this.menuCallback = proxy;
        initViews();
        ObserverManager.register(NightModeListener.class, this);
        ObserverManager.register(PageLoadListener.class, this);
        this.topInset = getResources().getDimensionPixelSize(2131165379);
        this.bottomInset = getResources().getDimensionPixelSize(2131165360);
        // The bookmark subscription starts last. Nothing is pushed into it until bindTab publishes
        // a URL.
        subscribeUrlChanges();
    }

    /**
     * Adds a zero-width, weight-1 button to the toolbar so that all buttons share its width
     * equally, and routes the button's clicks to onClick.
     */
    private AppCompatImageView createIconButton(LinearLayout toolbar, int id, int iconRes) {
        AppCompatImageView icon = new AppCompatImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setId(id);
        icon.setOnClickListener(this);
        icon.setImageResource(iconRes);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        toolbar.addView(icon, lp);
        return icon;
    }

    /**
     * Used as both the placeholder and the error avatar for ImageLoader. It is picked from the
     * current night-read preference, not from the last theme applied.
     */
    private int getDefaultAvatarResId() {
        return BrowserPreferences.getInstance().isNightReadMode()
                ? 2131231131
                : 2131231130;
    }

    /**
     * Builds one row and adds it to the container, showing either its switch (ids in
     * switchItemIds) or its arrow, never both. Example: the incognito id is in switchItemIds, so
     * its switch is VISIBLE and its arrow GONE; the bookmark id is not, which gives the reverse.
     */
    private ListMenuItem createMenuItem(ViewGroup container, int id, int titleRes, int iconRes) {
        ListMenuItem item = new ListMenuItem(context, id);
        item.setTextTitle(titleRes);
        item.setImageResource(iconRes);
        item.setOnClickListener(this);
        boolean showSwitch = isSwitchItem(id);
        boolean showArrow = !showSwitch;
        item.setItemSwitchVisibility(showSwitch ? VISIBLE : GONE);
        item.setItemRightArrowVisibility(showArrow ? VISIBLE : GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        item.setLayoutParams(lp);
        container.addView(item);
        return item;
    }

    /**
     * Inflates the layout into this view and wires up the header. The menu items and the bottom
     * bar must exist before onNightModeChanged runs, because applyTheme and updateIconAlpha touch
     * each of them.
     */
    private void initViews() {
        LayoutInflater.from(context).inflate(2131492936, this);
        scrollView = (ScrollView) findViewById(2131296883);
        avatarImage = (ImageView) findViewById(2131296336);
        avatarContainer = (ViewGroup) findViewById(2131296310);
        avatarContainer.setOnClickListener(this);
        nameText = (TextView) findViewById(2131296311);
        statusText = (TextView) findViewById(2131296537);
        moreIcon = (AppCompatImageView) findViewById(2131296343);
        if (ViewUtils.isTablet()) {
            moreIcon.setScaleX(-1);
        }
        moreIcon.setOnClickListener(this);
        leftBackground = (ImageView) findViewById(2131296878);
        rightBackground = (ImageView) findViewById(2131296879);

        initMenuItems();
        initBottomBar();

        boolean isNightMode = BrowserPreferences.getInstance().isNightReadMode();
        onNightModeChanged(isNightMode);

        // The ad block row is still created and themed but is hidden when the helper is
        // unavailable. updateLayoutHeight counts one row fewer in that case.
        if (! AdblockPlusHelper.getInstance().isAvailable()){
            adBlockItem.setVisibility(GONE);
        }
    }

    /**
     * Page events carry a URL. Only events whose URL matches the bound tab's URL change the icon,
     * so loads in other tabs are ignored.
     */
    private void updateBookmarkStateIfCurrentUrl(String url, boolean bookmarked) {
        if (currentTab != null && TextUtils.equals(currentTab.getUrl(), url)) {
            updateBookmarkState(bookmarked);
        }
    }

    /**
     * Builds the bottom bar buttons in bottomIconIds order. Each case stores its button in the
     * field that theming and tinting later read.
     */
    private void initBottomBar() {
        bottomBar = (LinearLayout) findViewById(2131296880);
        bottomBar.setOnClickListener(this);
        for (final int res : bottomIconIds) {
            switch (res) {
                case 2131296358:
                    settingsIcon = createIconButton(bottomBar, res, 2131231183);
                    break;
                case 2131296346:
                    exitIcon = createIconButton(bottomBar, res, 2131231138);
                    if (ViewUtils.isTablet()) {
                        exitIcon.setScaleX(-1);
                    }
                    break;
                case 2131296341:
                    bookmarkIcon = createIconButton(bottomBar, res, 2131231134);
                    // The tag holds the current bookmarked flag as a Boolean and starts as false.
                    bookmarkIcon.setTag(false);
                    break;
                case 2131296359:
                    shareIcon = createIconButton(bottomBar, res, 2131231184);
                    break;
                case 2131296343:
                    moreIcon = createIconButton(bottomBar, res, 2131231137);
                    break;
            }
        }
    }

    /**
     * Creates one row per id in menuItemIds, in array order, and keeps each row in its own field.
     * applyTheme dereferences all nine rows, so every id needs a matching case.
     */
    private void initMenuItems() {
        menuGroup = (LinearLayout) findViewById(2131296882);
        menuGroup.setOnClickListener(this);
        for (final int res : menuItemIds) {
            switch (res) {
                case 2131296349:
                    bookmarkItem = createMenuItem(menuGroup, res, 2131820599, 2131231135);
                    break;
                case 2131296351:
                    incognitoItem = createMenuItem(menuGroup, res, 2131820590, 2131231161);
                    break;
                case 2131296337:
                    adBlockItem = createMenuItem(menuGroup,res, 2131820591, 2131231132);
                    // The tip badge is shown only when ads can be checked. bindTab hides it again
                    // once they cannot.
                    if (AdCheckHelper.getInstance().canCheckAds()){
                        adBlockItem.setItemTipsVisibility(VISIBLE);
                        adBlockItem.setTipsResource(2131231507);
                    }
                    break;
                case 2131296342:
                    cookieSettingsItem = createMenuItem(menuGroup, res, 2131820594, 2131231136);
                    // Runs before any selection is set, so the item starts hidden until incognito
                    // is selected.
                    updateCookieSettingsVisibility();
                    break;
                case 2131296355:
                    dataSaverItem = createMenuItem(menuGroup, res, 2131820603, 2131232122);
                    break;
                case 2131296353:
                    nightModeItem = createMenuItem(menuGroup, res, 2131820600, 2131231178);
                    break;
                case 2131296366:
                    translateItem = createMenuItem(menuGroup, res, 2131821559, 2131231192);
                    break;
                case 2131296369:
                    desktopItem = createMenuItem(menuGroup, res, 2131820608, 2131231193);
                    break;
                case 2131296347:
                    findInPageItem = createMenuItem(menuGroup, res, 2131820598, 2131231139);
                    // Must be set before the first applyNightMode call in initViews, which picks
                    // the bottom-row background from this flag.
                    findInPageItem.setBottomItem(true);
                    break;
            }
        }
    }

    /**
     * Each URL pushed into urlSubject is checked against bookmarks, and the Boolean result drives
     * the bookmark icon. On error the icon is reset to not bookmarked.
     */
    private void subscribeUrlChanges() {
        subscription = BookmarkDatabase.observeBookmarkChanges(context, urlSubject)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean bookmarked) throws Exception {
                        updateBookmarkState(bookmarked);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable ignore) throws Exception {
                        updateBookmarkState(false);
                    }
                });
    }

    private void updateCookieSettingsVisibility() {
        // Cookie settings are offered only while incognito is selected. Callers re-run this after
        // each change to incognitoItem's selection.
        cookieSettingsItem.setVisibility(incognitoItem.isSelected() ? VISIBLE : GONE);
    }

    /**
     * A linear scan over switchItemIds. It returns false for any id not listed.
     */
    private boolean isSwitchItem(int id) {
        for (final int item : switchItemIds) {
            if (id == item) {
                return true;
            }
        }

        return false;
    }

    /**
     * Does nothing until a tab is bound. A suspended WebView forces the not-bookmarked state and
     * a greyed tint, whatever the caller passed.
     */
    private void updateBookmarkState(boolean bookmarked) {
        if (this.currentTab == null) {
            return;
        }

        // Example: a tab showing its home view gives enabled=false, so even bookmarked=true
        // becomes false and the plain icon is shown greyed.
        boolean enabled = !this.currentTab.isHomeViewShown();
        bookmarked = bookmarked && enabled;
        // The Boolean tag is kept in step with the image shown.
        bookmarkIcon.setTag(bookmarked);
        bookmarkIcon.setImageResource(bookmarked
                ? 2131231133
                : 2131231134);
        tintIcon(bookmarkIcon, enabled);
    }

    /**
     * A suspended tab skips the bookmark lookup and shows the not-bookmarked icon directly.
     */
    private void publishCurrentUrl() {
        if (this.currentTab == null) {
            return;
        }

        if (this.currentTab.isHomeViewShown()) {
            this.bookmarkIcon.setImageResource(2131231134);
        } else {
            urlSubject.onNext(currentTab.getUrl());
        }
    }

    /**
     * Picks one of two color resources by enabled and hands it to CompatUtils with the icon's
     * current drawable. Because it works on the current drawable, updateBookmarkState sets the
     * image before calling it.
     */
    private void tintIcon(ImageView imageView, boolean enabled) {
        if (enabled) {
            CompatUtils.setDrawableLayoutDirection(imageView.getDrawable(), ContextCompat.getColor(context, 2131099913));//正常图标颜色
        } else {
            CompatUtils.setDrawableLayoutDirection(imageView.getDrawable(), ContextCompat.getColor(context, 2131099911));//置灰图标颜色
        }
    }

    /**
     * A suspended WebView disables share, bookmark and find in page. The translate item is also
     * disabled on translated URLs.
     */
    private void updateNavigationState(Tab tab) {
        // Items are enabled only when the tab's home view is not shown. The translate row also
        // needs a URL that TranslateUtils does not report as translated. Example: a translated
        // page leaves share and bookmark enabled but disables translate.
        boolean enabled = !tab.isHomeViewShown();
        if (shareIcon != null) {
            shareIcon.setEnabled(enabled);
        }
        if (bookmarkIcon != null) {
            bookmarkIcon.setEnabled(enabled);
        }
        if (findInPageItem != null) {
            findInPageItem.setEnabled(enabled);
        }
        if (translateItem != null) {
            translateItem.setEnabled(enabled && !TranslateUtils.isTranslatedUrl(tab.getUrl()));
        }
        // Only the bookmark and share icons are re-tinted here. The two rows handle their own
        // colors in ListMenuItem.setEnabled.
        tintIcon(bookmarkIcon, enabled);
        tintIcon(shareIcon, enabled);
    }

    /**传透性设置**/
    private void updateIconAlpha(boolean isNightMode) {
        // Night mode dims all five icons to alpha 75 out of 255, and day mode restores full
        // opacity.
        settingsIcon.setImageAlpha(isNightMode ? 75 : 255);
        exitIcon.setImageAlpha(isNightMode ? 75 : 255);
        bookmarkIcon.setImageAlpha(isNightMode ? 75 : 255);
        shareIcon.setImageAlpha(isNightMode ? 75 : 255);
        moreIcon.setImageAlpha(isNightMode ? 75 : 255);
        // Below Lollipop, the navigation tints are re-applied after the alpha change, but only
        // when a tab is bound.
        if (currentTab != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            updateNavigationState(currentTab);
        }
    }

    /**
     * Runs as the click callback. It reads the tab from menuCallback rather than currentTab and
     * re-syncs every switch row from the tab and the preferences. With no tab, the rows are left
     * unchanged.
     */
    private void refreshMenuSelection() {
        Tab tab = menuCallback.getCurrentTab();
        if (tab != null) {
            BrowserPreferences preferences = BrowserPreferences.getInstance();

            incognitoItem.setSelected(tab.isIncognitoEnabled());
            updateCookieSettingsVisibility();
            nightModeItem.setSelected(preferences.isNightReadMode());
            adBlockItem.setSelected(preferences.isAdblockEnabled());
            dataSaverItem.setSelected(preferences.isUseSaveBandwidthMode());
            // Only user agent type 1 selects desktopItem.
            desktopItem.setSelected(preferences.getUserAgentType() == 1);
        }
    }

    @Override
    public void onAccountLoaded(AccountProfile userInfo) {
        this.userInfo = userInfo;
        nameText.setText(userInfo.getName());
        if (userInfo.getAvatarUri() != null) {
            ImageLoader.load(userInfo.getAvatarUri().toString(), avatarImage, getDefaultAvatarResId(), getDefaultAvatarResId());
        }
        statusText.setText(2131820672);
    }

    @Override
    public void onAccountFailed() {
        userInfo = null;
        nameText.setText(2131820589);
        statusText.setText(2131820673);
        avatarImage.setImageResource(getDefaultAvatarResId());
    }

    /**
     * A page that has started is shown as not bookmarked; onPageFinished shows it as bookmarked.
     */
    @Override
    public void onPageStarted(final String url) {
        updateBookmarkStateIfCurrentUrl(url, false);
    }

    @Override
    public void onPageFinished(final String url) {
        updateBookmarkStateIfCurrentUrl(url, true);
    }

    @Override
    public void onNightModeChanged(boolean isNightMode) {
        applyTheme(isNightMode);
        updateIconAlpha(isNightMode);
        refreshAvatar();
    }

    /**
     * Undoes the constructor's setup: stops the bookmark updates and unregisters from both
     * listener types registered there.
     */
    public void release() {
        if (subscription != null) {
            subscription.dispose();
        }
        ObserverManager.unregister(NightModeListener.class, this);
        ObserverManager.unregister(PageLoadListener.class, this);
    }

    /**
     * Sizes the scroll area, positions this view and returns the total height including both
     * insets. In portrait with a live Activity the area fits every row: for example, 9 rows at a
     * 48 px row dimension give 432, or 8 rows give 384 when ad block is unavailable. Otherwise it
     * fills the screen height minus the status bar, twice the end margin and both insets.
     */
    public int updateLayoutHeight() {
        Resources resources = getResources();
        final int menuTopMargin = resources.getDimensionPixelSize(2131165380);
        final int menuEndMargin = resources.getDimensionPixelSize(2131165361);
        int scrollHeight;
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && !ActivityUtils.isActivityDestroyed((Activity) getContext())) {
            int item = AdblockPlusHelper.getInstance().isAvailable()
                    ? menuItemIds.length : (menuItemIds.length - 1);
            scrollHeight = resources.getDimensionPixelSize(2131165368) * item;
        } else {
            scrollHeight = resources.getDisplayMetrics().heightPixels
                    - StatusBarUtils.getStatusBarHeight(getContext())
                    - menuEndMargin * 2 - topInset - bottomInset;
        }

        LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        scrollParams.height = scrollHeight;
        scrollView.setLayoutParams(scrollParams);

        // Anchors the menu to the top end corner using the top and end margins. This params type
        // assumes a FrameLayout parent.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.END | Gravity.TOP;
        params.topMargin = menuTopMargin;
        params.setMarginEnd(menuEndMargin);
        setLayoutParams(params);

        return scrollHeight + topInset + bottomInset;
    }

    @Override
    public void onClick(View v) {
        // Every click, including on the avatar container, the menu group and the bottom bar
        // themselves, is handed to ChromeMenu with a callback that re-syncs the switch rows.
        menuCallback.handleItemClick(v, new Runnable() {
            @Override
            public void run() {
                refreshMenuSelection();
            }
        });
    }

    /**
     * Reloads the cached avatar only if the profile has an avatar URI and still matches the
     * signed-in account according to AccountUtils. Otherwise it fetches the profile, and this view
     * receives onAccountLoaded or onAccountFailed.
     */
    public void refreshAvatar() {
        if (userInfo != null && userInfo.getAvatarUri() != null
                && AccountUtils.isAccountMatched(context, new Pair<>(userInfo.getProviderType(), userInfo.getId()))) {
            ImageLoader.load(userInfo.getAvatarUri().toString(), avatarImage, getDefaultAvatarResId(), getDefaultAvatarResId());
        } else {
            AccountUtils.fetchAccountProfile(context, this);
        }
    }

    /**
     * Sets day or night resources on every container, text and item. It dereferences all items and
     * icons, so it cannot run before initMenuItems and initBottomBar.
     */
    public void applyTheme(boolean isNightMode) {
        Resources resources = getResources();
        this.setBackgroundResource(isNightMode ? 2131231195 : 2131231194);
        bottomBar.setBackgroundResource(isNightMode ? 2131231159 : 2131231158);
        leftBackground.setBackgroundResource(isNightMode ? 2131099906 : 2131099905);
        rightBackground.setBackgroundResource(isNightMode ? 2131099906 : 2131099905);

        int textColor = isNightMode ? resources.getColor(2131099922) : resources.getColor(2131099919);
        nameText.setTextColor(textColor);

        textColor = isNightMode ? resources.getColor(2131099904) : resources.getColor(2131099903);
        statusText.setTextColor(textColor);

        // Each row applies its own background, text color and icon alpha.
        bookmarkItem.applyNightMode(isNightMode);
        incognitoItem.applyNightMode(isNightMode);
        cookieSettingsItem.applyNightMode(isNightMode);
        dataSaverItem.applyNightMode(isNightMode);
        nightModeItem.applyNightMode(isNightMode);
        translateItem.applyNightMode(isNightMode);
        adBlockItem.applyNightMode(isNightMode);
        desktopItem.applyNightMode(isNightMode);
        findInPageItem.applyNightMode(isNightMode);

        settingsIcon.setBackgroundResource(isNightMode ? 2131231174 : 2131231173);
        exitIcon.setBackgroundResource(isNightMode ? 2131231174 : 2131231173);
        shareIcon.setBackgroundResource(isNightMode ? 2131231174 : 2131231173);
        bookmarkIcon.setBackgroundResource(isNightMode ? 2131231174 : 2131231173);
        // The more icon uses a different pair of backgrounds from the other four buttons.
        moreIcon.setBackgroundResource(isNightMode ? 2131231155 : 2131231154);
    }

    /**
     * Ignores null. Publishes the URL for the bookmark lookup and updates the enabled states, then
     * syncs the selections the same way refreshMenuSelection does and refreshes the avatar.
     */
    public void bindTab(Tab tab) {
        if (tab == null) {
            return;
        }
        this.currentTab = tab;
        // Must run after currentTab is set, because publishCurrentUrl returns early while it is
        // null.
        publishCurrentUrl();
        updateNavigationState(tab);
        BrowserPreferences preferences = BrowserPreferences.getInstance();
        incognitoItem.setSelected(tab.isIncognitoEnabled());
        updateCookieSettingsVisibility();
        nightModeItem.setSelected(preferences.isNightReadMode());
        dataSaverItem.setSelected(preferences.isUseSaveBandwidthMode());
        desktopItem.setSelected(preferences.getUserAgentType() == 1);
        adBlockItem.setSelected(preferences.isAdblockEnabled());
        // The tip badge set at creation is removed once ads can no longer be checked, and this
        // method never shows it again.
        if (!AdCheckHelper.getInstance().canCheckAds()){
            adBlockItem.setItemTipsVisibility(GONE);
        }
        refreshAvatar();
    }
}
