/*
 * Handles clicks from the browser's portal menu and turns each item id into an action: opening
 * screens, toggling stored preferences, managing bookmarks and speed-dial entries, and recording
 * analytics. Bookmark add and remove requests arrive through the BookmarkListener and
 * SearchToggleListener services registered here. They are debounced on messageHandler, and their
 * database work runs on background executors that post result codes back to that handler for
 * toasts. The host supplies the tab and the find, refresh, exit and tool box actions through
 * MenuCallback. release must be called when the controller is finished, to unregister the services
 * and the incognito receiver and to drop queued messages.
 */
package com.miui.org.chromium.chrome.browser.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.ChromeTabbedActivity;
import com.miui.org.chromium.chrome.browser.adblock.AdCheckHelper;
import com.miui.org.chromium.chrome.browser.adblock.AdblockPromptDialog;
import com.miui.org.chromium.chrome.browser.bookmark.AddShortcutDialogFragment;
import com.miui.org.chromium.chrome.browser.bookmark.BookmarkAndHistoryActivity;
import com.miui.org.chromium.chrome.browser.external.BookmarkDatabase;
import com.miui.org.chromium.chrome.browser.setting.BrowserSettingsActivity;
import com.miui.org.chromium.chrome.browser.setting.preferences.SiteSubCookiePreferencesFragment;
import com.miui.org.chromium.chrome.browser.share.ShareHelper;
import com.miui.org.chromium.chrome.browser.signin.AccountUtils;
import com.miui.org.chromium.chrome.browser.slots.IncognitoDialog;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.translate.TranslateUtils;

import java.util.HashMap;

import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.util.SnackbarUtils;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.utils.ShortcutUtil;
import miui.globalbrowser.common_business.bus.listener.BookmarkListener;
import miui.globalbrowser.common_business.provider.api.SearchToggleListener;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import miui.globalbrowser.homepage.utils.QuicklinkUtils;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common.system.SystemUtil;
import miui.globalbrowser.download.FileTypeUtils;
import miui.support.app.AlertDialog;

public class PortalMenuController implements BookmarkListener, SearchToggleListener {

    /**
     * Host-side hooks. Every call site checks for a null callback first, so a missing callback
     * means no tab and no find in page, exit, refresh or tool box.
     */
    public interface MenuCallback {
        Tab getTab();

        void onShowFindInPage();

        void onExit();

        void onRefresh();

        void onShowToolBox();
    }

    /**
     * Package-visible so SpeedDialAddTask can check it before doing its database work.
     */
    ChromeActivity activity;
    private MenuCallback callback;
    /**
     * Receives the debounced bookmark messages and the result codes from background tasks.
     * Package-visible so SpeedDialAddTask can post code 65 to it.
     */
    Handler messageHandler;
    /**
     * Kept in a field so release can unregister the same instance.
     */
    private final BroadcastReceiver incognitoReceiver;

    public PortalMenuController(ChromeActivity activity, MenuCallback menuCallback) {
        this.activity = activity;
        this.callback = menuCallback;
        // The handler must exist before the services are registered, because any listener call
        // goes straight to scheduleMessage, which uses it.
        initHandler();
        ServiceManager.registerService(BookmarkListener.class, this);
        // The address bar's bookmark button switches the page's bookmark under this name.
        ServiceManager.registerService(SearchToggleListener.class, this);
        this.incognitoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (TextUtils.equals(intent.getAction(), "ACTION_INCOGNITO_MODE_PREFERENCES_UPDATE")) {
                    PortalMenuController portalMenuController = PortalMenuController.this;
                    portalMenuController.onIncognitoPreferenceUpdated(portalMenuController.activity);
                }
            }
        };
        // Registered through LocalBroadcastManager, so only broadcasts sent in-process through the
        // same manager arrive.
        LocalBroadcastManager.getInstance(this.activity).registerReceiver(this.incognitoReceiver, new IntentFilter("ACTION_INCOGNITO_MODE_PREFERENCES_UPDATE"));
    }

    private void openContextMenu(View view) {
        // Registering first makes the activity the view's context menu listener, so the activity's
        // onCreateContextMenu fills the menu that openContextMenu shows.
        this.activity.registerForContextMenu(view);
        this.activity.openContextMenu(view);
    }

    private void openCookieSettings() {
        Intent intent = new Intent(this.activity, BrowserSettingsActivity.class);
        // The extras pass BrowserSettingsActivity the fragment class name, its title and the
        // preference key used with it.
        intent.putExtra("browser_preference_show_fragment", SiteSubCookiePreferencesFragment.class.getName());
        intent.putExtra("browser_preference_show_fragment_title", this.activity.getResources().getString(2131820594));
        intent.putExtra("browser_preference_show_fragment_key", "pref_site_setting_cookies");
        this.activity.startActivity(intent);
    }

    private void openSettings() {
        Intent intent = new Intent(this.activity, BrowserSettingsActivity.class);
        intent.putExtra("browser_preference_show_fragment_title", this.activity.getResources().getString(2131821147));
        // Started with request code 3, so the result comes back to the activity's
        // onActivityResult.
        this.activity.startActivityForResult(intent, 3);
    }

    private void deleteBookmark(final String editFrom) {
        // No tab means no delete and no analytics. The URL is read on the calling thread, so the
        // delete targets the page that was current when the debounced message ran.
        final Tab currentTab = getCurrentTab();
        if (currentTab != null) {
            final String url = currentTab.getUrl();
            BrowserExecutorManager.postForBackgroundTasks(new Runnable() {
                @Override
                public void run() {
                    if (PortalMenuController.this.activity != null) {
                        Context applicationContext = PortalMenuController.this.activity.getApplicationContext();
                        // The bookmark id is looked up by URL, the row is deleted, and code 53 is
                        // posted for its toast once the delete call returns.
                        long bookmarkId = BookmarkDatabase.getBookmarkId(applicationContext, url);
                        BookmarkDatabase.deleteBookmark(applicationContext, applicationContext.getContentResolver(), url, bookmarkId);
                        PortalMenuController.this.messageHandler.sendEmptyMessage(53);
                    }
                }
            });
            // Recorded at once, before the background delete has run.
            reportBookmarkEvent("delete", editFrom);
        }
    }

    private void reportBookmarkEvent(String op, String editFrom) {
        // Nothing is recorded without a current tab. Every op (show, click, delete) goes under the
        // same event name, told apart by op.
        if (getCurrentTab() != null) {
            HashMap hashMap = new HashMap();
            hashMap.put("op", op);
            hashMap.put("edit_from", editFrom);
            Analytics.trackWithParams("bookmark_add", hashMap);
        }
    }

    private void showFindInPage() {
        MenuCallback menuCallback = this.callback;
        if (menuCallback != null) {
            menuCallback.onShowFindInPage();
        }
    }

    private void initHandler() {
        // A Handler built without a looper binds to the constructing thread's looper, so the
        // controller must be built on a thread that has one.
        this.messageHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Code 32 asks the host to refresh, 51 shows the shortcut snackbar and saves a
                // bookmark, and 52 deletes the current page's bookmark. Each of the other listed
                // codes shows a short toast of a fixed string resource, and unlisted codes are
                // ignored. For 51 and 52, message.obj carries the source string set by
                // scheduleMessage.
                int i = message.what;
                if (i != 32) {
                    switch (i) {
                        case 48:
                            SafeToast.makeText(PortalMenuController.this.activity, 2131820674, Toast.LENGTH_SHORT).show();
                            break;
                        case 49:
                            SafeToast.makeText(PortalMenuController.this.activity, 2131820667, Toast.LENGTH_SHORT).show();
                            break;
                        case 50:
                            SafeToast.makeText(PortalMenuController.this.activity, 2131820665, Toast.LENGTH_SHORT).show();
                            break;
                        case 51:
                            PortalMenuController.this.showShortcutTip((String) message.obj);
                            break;
                        case 52:
                            PortalMenuController.this.deleteBookmark((String) message.obj);
                            break;
                        case 53:
                            SafeToast.makeText(PortalMenuController.this.activity, 2131821441, Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            // Codes 64 to 66 are reached through the outer switch's default
                            // branch.
                            switch (i) {
                                case 64:
                                    SafeToast.makeText(PortalMenuController.this.activity, 2131821424, Toast.LENGTH_SHORT).show();
                                    break;
                                case 65:
                                    SafeToast.makeText(PortalMenuController.this.activity, 2131821423, Toast.LENGTH_SHORT).show();
                                    break;
                                case 66:
                                    SafeToast.makeText(PortalMenuController.this.activity, 2131821420, Toast.LENGTH_SHORT).show();
                                    break;
                            }
                    }
                } else {
                    PortalMenuController.this.notifyRefresh();
                }
            }
        };
    }

    private void reportMenuClickWithState(String functionName, boolean redPoint, boolean switchOn) {
        // Sends a single port_menu_click event with the two flags in yes/no and on/off form.
        HashMap hashMap = new HashMap();
        hashMap.put("function_name", functionName);
        hashMap.put("red_point", redPoint ? "yes" : "no");
        hashMap.put("switch", switchOn ? "on" : "off");
        Analytics.trackWithParams("port_menu_click", hashMap);
    }

    private void reportMenuItemClick(String functionName) {
        Analytics.trackWithParam("port_menu_click", "function_name", functionName);
    }

    private void onIncognitoPreferenceUpdated(Context context) {
        // The toast appears only when the incognito tab model is selected, but the overview is
        // hidden in every case. The cast below throws unless the activity is a
        // ChromeTabbedActivity.
        if (this.activity.getTabModelSelector().isIncognitoSelected()) {
            SafeToast.makeText(context, 2131821110, Toast.LENGTH_SHORT).show();
        }
        ((ChromeTabbedActivity) this.activity).onOverviewHidden();
    }

    /**
     * If the title or the URL is empty, nothing is saved. An id of -1 means no bookmark exists yet,
     * so it is added; otherwise the existing one is updated. `showToast` controls the result toast
     * (49 on success, 50 on failure). The snackbar path passes false so no toast appears over it.
     */
    private void addBookmark(final String title, final String url, final boolean showToast) {
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
            BrowserExecutorManager.postForBackgroundTasks(new Runnable() {
                @Override
                public void run() {
                    if (PortalMenuController.this.activity != null) {
                        Context applicationContext = PortalMenuController.this.activity.getApplicationContext();
                        long bookmarkId = BookmarkDatabase.getBookmarkId(applicationContext, url);
                        // Example: getBookmarkId returning -1 adds a new bookmark under the root
                        // parent id 1, while returning 7 updates bookmark 7 with the current URL
                        // and title.
                        boolean saved = bookmarkId == -1 ? BookmarkDatabase.addBookmark(applicationContext, false, url, title, null, 1L) : BookmarkDatabase.updateBookmark(applicationContext, bookmarkId, url, title);
                        if (showToast) {
                            PortalMenuController.this.messageHandler.sendEmptyMessage(saved ? 49 : 50);
                        }
                    }
                }
            });
        }
    }

    private void showShortcutTip(String editFrom) {
        // Title and URL are taken when the debounced message runs, 300 ms after the request, and
        // with no tab nothing happens. The snackbar is shown before the save is posted, and
        // tapping it opens the add-shortcut dialog for the same page.
        Tab currentTab = getCurrentTab();
        if (currentTab != null) {
            final String title = currentTab.getTitle();
            final String url = currentTab.getUrl();
            SnackbarUtils.showSnackbar((FrameLayout) this.activity.getWindow().getDecorView().findViewById(android.R.id.content), Html.fromHtml(this.activity.getString(2131820937)), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PortalMenuController.this.showAddShortcutDialog(title, url);
                    PortalMenuController.this.reportBookmarkEvent("click", editFrom);
                }
            });
            addBookmark(title, url, false);
            // "show" is recorded when the snackbar appears, and "click" only if it is tapped.
            reportBookmarkEvent("show", editFrom);
        }
    }

    private void onVideoClick() {
    }

    /**
     * Empty input is ignored. A URL already on the homepage stops here, before any background
     * work.
     */
    private void addSpeedDial(String title, String url) {
        Context applicationContext = this.activity.getApplicationContext();
        Tab currentTab = getCurrentTab();
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
            return;
        }
        if (QuicklinkUtils.checkSameQuicklink(applicationContext, url, false, null)) {
            SafeToast.makeText(this.activity, 2131821424, Toast.LENGTH_LONG).show();
            // Code 64 is posted in addition to the long toast above, and no background work
            // starts.
            this.messageHandler.sendEmptyMessage(64);
            return;
        }
        // With no tab, or a native page, the favicon is null and a null icon is passed on to the
        // save.
        Bitmap favicon = (currentTab == null || currentTab.isNativePage()) ? null : currentTab.getFavicon();
        // Runs on the IO executor, where SpeedDialAddTask prepares the icon, queues the row insert
        // and posts code 65.
        BrowserExecutorManager.postForIoTasks(new SpeedDialAddTask(this, favicon, applicationContext, url, title));
    }

    private void showAddShortcutDialog(final String title, final String url) {
        AddShortcutDialogFragment addShortcutDialogFragment = new AddShortcutDialogFragment(title, url);
        addShortcutDialogFragment.show(this.activity.getFragmentManager(), "addShortcutdialog");
        // Each of the three choices records a port_add event tagged with its add_position.
        addShortcutDialogFragment.setCallback(new AddShortcutDialogFragment.ShortcutCallback() {
            @Override
            public void onShortcutAdded(String title, String url) {
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
                    return;
                }
                Context applicationContext = PortalMenuController.this.activity.getApplicationContext();
                // Without a current tab, createShortcutIcon gets a null favicon.
                Bitmap favicon = PortalMenuController.this.getCurrentTab() != null ? PortalMenuController.this.getCurrentTab().getFavicon() : null;
                ShortcutUtil.sendShortcut(applicationContext, title, url, ShortcutUtil.createShortcutIcon(PortalMenuController.this.activity.getApplicationContext(), favicon));
                HashMap hashMap = new HashMap();
                hashMap.put("add_position", "add_to_launcher");
                Analytics.trackWithParams("port_add", hashMap);
            }

            @Override
            public void onQuickAccessAdded(String title, String url) {
                // The event below is recorded even when addSpeedDial returns early for empty input
                // or a duplicate.
                PortalMenuController.this.addSpeedDial(title, url);
                HashMap hashMap = new HashMap();
                hashMap.put("add_position", "add_to_speed_dial");
                Analytics.trackWithParams("port_add", hashMap);
            }

            @Override
            public void onBookmarkAdded(String title, String url) {
                // Passing true here gives a toast for both success and failure, unlike the
                // snackbar path.
                PortalMenuController.this.addBookmark(title, url, true);
                HashMap hashMap = new HashMap();
                hashMap.put("add_position", "add_to_bookmark");
                Analytics.trackWithParams("port_add", hashMap);
            }
        });
    }

    private void showOptionsDialog() {
        // The first row flips clear-history-on-exit immediately. The second row holds a checkbox
        // that is read only when the positive button is pressed.
        ViewGroup viewGroup = (ViewGroup) ((LayoutInflater) this.activity.getSystemService("layout_inflater")).inflate(2131492996, (ViewGroup) null, false);
        ViewGroup viewGroup2 = (ViewGroup) viewGroup.findViewById(2131296495);
        final CheckBox checkBox = (CheckBox) viewGroup2.findViewById(R.id.checkbox);
        // The initial state comes from the stored preference, and the row's listener finds the
        // checkbox again through the clicked view.
        checkBox.setChecked(BrowserPreferences.getInstance().isClearHistoryForExit());
        viewGroup2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox2 = (CheckBox) ((ViewGroup) view).findViewById(R.id.checkbox);
                // The flipped value is written and then read back into the checkbox, so the box
                // always shows the stored value. Cancelling the dialog does not undo this change.
                BrowserPreferences.getInstance().setClearHistoryForExit(!BrowserPreferences.getInstance().isClearHistoryForExit());
                checkBox2.setChecked(BrowserPreferences.getInstance().isClearHistoryForExit());
            }
        });
        ViewGroup viewGroup3 = (ViewGroup) viewGroup.findViewById(2131296992);
        final CheckBox checkBox2 = (CheckBox) viewGroup3.findViewById(2131296482);
        viewGroup3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the checkbox changes here, and nothing is stored until the positive button.
                if (checkBox2.isChecked()) {
                    checkBox2.setChecked(false);
                } else {
                    checkBox2.setChecked(true);
                }
            }
        });
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.activity);
        dialogBuilder.setTitle(2131821026);
        dialogBuilder.setView(viewGroup);
        dialogBuilder.setPositiveButton(2131820799, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (checkBox2.isChecked()) {
                    // This dialog is shown only while confirm-for-exit is on (see exitApp), so
                    // flipping it here turns it off and the next exit skips the dialog.
                    BrowserPreferences.getInstance().setConfirmForExit(!BrowserPreferences.getInstance().isConfirmForExit());
                }
                // Exit goes ahead whether or not the box was checked, while the negative button
                // just closes the dialog.
                PortalMenuController.this.notifyExit();
            }
        });
        dialogBuilder.setNegativeButton(2131820778, null);
        dialogBuilder.show();
    }

    private void notifyRefresh() {
        MenuCallback menuCallback = this.callback;
        if (menuCallback != null) {
            menuCallback.onRefresh();
        }
    }

    private void notifyToolBox() {
        MenuCallback menuCallback = this.callback;
        if (menuCallback != null) {
            menuCallback.onShowToolBox();
        }
    }

    private void notifyExit() {
        MenuCallback menuCallback = this.callback;
        if (menuCallback != null) {
            menuCallback.onExit();
        }
    }

    private Tab getCurrentTab() {
        // Returns null when there is no callback, otherwise whatever the host returns, which may
        // itself be null.
        MenuCallback menuCallback = this.callback;
        if (menuCallback != null) {
            return menuCallback.getTab();
        }
        return null;
    }

    /**
     * Debounce. Any pending add or remove is dropped, so only the last one within 300 ms takes
     * effect. For example, an add followed by a remove 100 ms later runs only the delete. `add`
     * true queues 51 (snackbar and save); false queues 52 (delete).
     */
    private void scheduleMessage(String editFrom, boolean add) {
        if (this.messageHandler.hasMessages(51)) {
            this.messageHandler.removeMessages(51);
        }
        if (this.messageHandler.hasMessages(52)) {
            this.messageHandler.removeMessages(52);
        }
        // obj carries the source string through to showShortcutTip or deleteBookmark.
        Message obtain = Message.obtain();
        obtain.what = add ? 51 : 52;
        obtain.obj = editFrom;
        this.messageHandler.sendMessageDelayed(obtain, 300L);
    }

    private void exitApp() {
        // When confirmation is on, the dialog's positive button is what ends in notifyExit.
        if (BrowserPreferences.getInstance().isConfirmForExit()) {
            showOptionsDialog();
        } else {
            notifyExit();
        }
    }

    private void toggleCollection(boolean isCollected) {
        // true means the page is already bookmarked, so the click removes it. Both paths share the
        // 300 ms debounce with the listener calls.
        if (isCollected) {
            onBookmarkRemoved("menu");
        } else {
            onBookmarkAdded("menu");
        }
    }

    public void onMenuItemClick(View view, final Runnable itemClickCallback) {
        // Dispatch uses the clicked view's id, and unknown ids do nothing. A non-null
        // itemClickCallback is run only by the ad block, data save, incognito, night mode and web
        // mode cases.
        switch (view.getId()) {
            case 2131296310:
                // Signed-in users get their profile, while others get sign-in along with an
                // imp_sign_in event from portal_menu.
                if (AccountUtils.isSignedIn(this.activity)) {
                    AccountUtils.openProfileActivity(this.activity, "portal_menu");
                    reportMenuItemClick("my_account");
                    return;
                }
                AccountUtils.openSignInActivity(this.activity);
                Analytics.trackWithParam("imp_sign_in", "from", "portal_menu");
                reportMenuItemClick("sign_in");
                return;
            case 2131296337:
                // `enable` is the state being switched to. Analytics records it before it is
                // applied.
                final boolean enable = !BrowserPreferences.getInstance().isAdblockEnabled();
                reportMenuClickWithState("port_ad_block", AdCheckHelper.getInstance().canCheckAds(), enable);
                // Enabling only shows the prompt here and runs the callback when the prompt is
                // dismissed. Disabling applies the switch at once and runs the callback right
                // away.
                if (enable) {
                    AdblockPromptDialog adblockPromptDialog = new AdblockPromptDialog(this.activity, "1");
                    adblockPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            Runnable runnable = itemClickCallback;
                            if (runnable != null) {
                                runnable.run();
                            }
                        }
                    });
                    adblockPromptDialog.show();
                } else {
                    AdCheckHelper.getInstance().applyAdblockSwitch(this.activity, enable);
                    if (itemClickCallback != null) {
                        itemClickCallback.run();
                    }
                }
                // After any ad block click, the item's tip is hidden when the view is a
                // ListMenuItem.
                if (view instanceof ListMenuItem) {
                    ((ListMenuItem) view).setItemTipsVisibility(View.GONE);
                    return;
                }
                return;
            case 2131296339:
            case 2131296355:
                // Both ids toggle the same save-bandwidth setting. The reported status is the new
                // state, so a stored false is reported as "on".
                boolean isSaveBandwidthMode = BrowserPreferences.getInstance().isUseSaveBandwidthMode();
                BrowserPreferences.getInstance().setSaveBandwidthMode(!isSaveBandwidthMode);
                if (itemClickCallback != null) {
                    itemClickCallback.run();
                }
                reportMenuItemClick("port_data_save");
                HashMap hashMap = new HashMap();
                hashMap.put("mode_type", "data_save_mode");
                hashMap.put("status", isSaveBandwidthMode ? "off" : "on");
                Analytics.trackWithParams("mode_switch", hashMap);
                return;
            case 2131296341:
                reportMenuItemClick("port_menu_collection");
                // The tag must be a Boolean holding the current bookmarked state, or the cast or
                // unboxing throws.
                toggleCollection(((Boolean) view.getTag()).booleanValue());
                return;
            case 2131296342:
                openCookieSettings();
                return;
            case 2131296343:
                // This click is only recorded and changes nothing else.
                reportMenuItemClick("action_menu_dismiss");
                return;
            case 2131296345:
                reportMenuItemClick("port_download");
                FileTypeUtils.openDownloadManager(this.activity);
                return;
            case 2131296346:
                reportMenuItemClick("port_exit");
                // If showScoreDialogOnExit returns false, exit runs now. If it returns true, exit
                // is left to the Runnable handed to it.
                if (!this.activity.showScoreDialogOnExit(new Runnable() {
                    @Override
                    public void run() {
                        exitApp();
                    }
                })) {
                    exitApp();
                    return;
                }
                return;
            case 2131296347:
                showFindInPage();
                return;
            case 2131296349:
                reportMenuItemClick("port_history");
                Intent intent = new Intent(this.activity, BookmarkAndHistoryActivity.class);
                this.activity.startActivity(intent);
                return;
            case 2131296351:
                reportMenuItemClick("incognito_mode");
                boolean isIncognitoSelected = this.activity.getTabModelSelector().isIncognitoSelected();
                // The intro dialog shows once, on the first click made outside incognito, and the
                // flag then stops it from showing again. Every other click gets a toast chosen by
                // whether incognito is selected.
                if (!KvPrefs.isIncognitoHasClicked() && !isIncognitoSelected) {
                    new IncognitoDialog(this.activity).show();
                    KvPrefs.setIncognitoHasClicked();
                } else {
                    SafeToast.makeText(view.getContext(), isIncognitoSelected ? 2131821110 : 2131821111, Toast.LENGTH_SHORT).show();
                }
                ((ChromeTabbedActivity) this.activity).onOverviewHidden();
                if (itemClickCallback != null) {
                    itemClickCallback.run();
                    return;
                }
                return;
            case 2131296353:
                boolean isNightReadMode = BrowserPreferences.getInstance().isNightReadMode();
                // The flipped value is stored and system night mode is forced to match before the
                // callback runs. The reported status is the new state.
                BrowserPreferences.getInstance().setNightReadMode(!isNightReadMode);
                SystemUtil.setForceNightMode(!isNightReadMode);
                if (itemClickCallback != null) {
                    itemClickCallback.run();
                }
                reportMenuItemClick("port_night_mode");
                HashMap hashMap2 = new HashMap();
                hashMap2.put("mode_type", "night_mode");
                hashMap2.put("status", isNightReadMode ? "off" : "on");
                Analytics.trackWithParams("mode_switch", hashMap2);
                return;
            case 2131296357:
                reportMenuItemClick("port_refresh");
                Tab refreshTab = getCurrentTab();
                // The tab is reloaded directly rather than through MenuCallback.onRefresh, and
                // with no tab only the click is recorded.
                if (refreshTab != null) {
                    refreshTab.reload();
                }
                return;
            case 2131296358:
                reportMenuItemClick("port_preference");
                openSettings();
                return;
            case 2131296359:
                reportMenuItemClick("port_share");
                // The current tab is passed as is, even when it is null.
                ShareHelper.shareWebPage(this.activity, getCurrentTab(), null, null, null, null, "menu");
                return;
            case 2131296360:
                openContextMenu(view);
                return;
            case 2131296365:
                reportMenuItemClick("port_tool_box");
                notifyToolBox();
                return;
            case 2131296366:
                TranslateUtils.showTranslateOptions(this.activity);
                reportMenuItemClick("port_translate");
                TranslateUtils.reportEvent("click", "menu_tools");
                return;
            case 2131296368:
                reportMenuItemClick("port_video");
                onVideoClick();
                return;
            case 2131296369:
                reportMenuItemClick("port_web_mode");
                BrowserPreferences browserPreferences = BrowserPreferences.getInstance();
                // Only type 1 maps to 0, so any other value, such as 0 or 2, becomes 1.
                browserPreferences.setUserAgentType(browserPreferences.getUserAgentType() != 1 ? 1 : 0);
                if (itemClickCallback != null) {
                    itemClickCallback.run();
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void release() {
        if (this.messageHandler != null) {
            // Clearing the queue drops any debounced add or delete that has not run yet, and any
            // toast not yet shown. Background tasks already posted still run and can post to the
            // handler afterwards.
            this.messageHandler.removeCallbacksAndMessages(null);
        }
        // Services are unregistered by interface class, matching the constructor's registrations.
        ServiceManager.unregisterService(BookmarkListener.class);
        ServiceManager.unregisterService(SearchToggleListener.class);
        LocalBroadcastManager.getInstance(this.activity).unregisterReceiver(this.incognitoReceiver);
    }

    @Override
    public void onBookmarkRemoved(String source) {
        // Queues a delete 300 ms out and cancels any pending add or delete.
        scheduleMessage(source, false);
    }

    @Override
    public void onBookmarkAdded(String source) {
        // Queues the snackbar-and-save 300 ms out and cancels any pending add or delete.
        scheduleMessage(source, true);
    }

    @Override
    public void activate(String source) {
        // The search toggle maps onto the same add and remove, so both sources share one debounce.
        onBookmarkAdded(source);
    }

    @Override
    public void deactivate(String source) {
        onBookmarkRemoved(source);
    }
}
