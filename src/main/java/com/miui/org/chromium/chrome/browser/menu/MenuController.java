/*
 * Routes taps on the browser's custom menu to setting toggles, activities, dialogs and tab
 * actions, and reports most taps as analytics events. Tab access and browser-level actions go
 * through the IMenuHelper passed to the constructor, and every wrapper does nothing or returns
 * null when that helper is null. Bookmark and quick-link saves run on background executors and
 * report their outcome by sending message codes to a Handler. That Handler is built in the
 * constructor and shows the matching toast, or enters full-screen mode, on the thread that created
 * it. onDestroy clears pending Handler messages when the owner is torn down.
 */
package com.miui.org.chromium.chrome.browser.menu;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.chrome.browser.BrowserSettings;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.ChromeTabbedActivity;
import com.miui.org.chromium.chrome.browser.adblock.AdBlockPromptDialog;
import com.miui.org.chromium.chrome.browser.adblock.AdCheckHelper;
import com.miui.org.chromium.chrome.browser.bookmark.AddShortcutDialogFragment;
import com.miui.org.chromium.chrome.browser.bookmark.BookmarkAndHistoryActivity;
import com.miui.org.chromium.chrome.browser.setting.BrowserSettingsActivity;
import com.miui.org.chromium.chrome.browser.share.BrowserShareController;
import com.miui.org.chromium.chrome.browser.signin.AccountUtils;
import com.miui.org.chromium.chrome.browser.tab.Tab;
import com.miui.org.chromium.chrome.browser.tabmodel.DefaultIncognitoGuideDialog;
import com.miui.org.chromium.chrome.browser.translate.TranslateHelper;
import com.miui.org.chromium.chrome.browser.util.BookmarkUtils;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.os.SystemUtil;
import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.provider.KVPrefs;
import miui.globalbrowser.common_business.report.BrowserReportUtils;
import miui.globalbrowser.common_business.utils.BackgroundThread;
import miui.globalbrowser.common_business.utils.ShortcutUtil;
import miui.globalbrowser.download.DownloadUtils;
import miui.globalbrowser.homepage.data.QuickLinksDataCRUDHelper;
import miui.globalbrowser.homepage.provider.QuickLinksDataProvider;
import miui.globalbrowser.homepage.provider.ServerSite;
import miui.globalbrowser.homepage.utils.HomepageUtil;
import miui.globalbrowser.homepage.utils.QuicklinkUtils;
import miui.support.app.AlertDialog;

public class MenuController {
    private ChromeActivity mActivity;
    private IMenuHelper mMenuHelper;
    /**
     * Created once in the constructor and shared by the background save tasks, which hand their
     * results back through it; onDestroy empties its queue.
     */
    private Handler mHandler;
    private TextView mDirectoryTv = null;
    private View mDirectoryBtn = null;

    /**
     * Host-side callbacks; the controller never keeps a Tab and asks getCurrentTab each time, so
     * every action sees the tab current at that moment, which may be null.
     */
    public interface IMenuHelper {
        Tab getCurrentTab();
        void exitBrowser();
        void showFindOnPageBar();
        void enterToolBoxMenuMode();
        void enterFullScreenMode();
    }

    public MenuController(ChromeActivity activity, IMenuHelper helper) {
        mActivity = activity;
        mMenuHelper = helper;
        // Must run here so mHandler exists before any save task can send to it; the no-argument
        // Handler binds to the looper of the constructing thread.
        startHandler();
    }

    private void startHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Codes sent in this class: addBookmark sends 49 or 50, and addQuicklink sends 64
                // or 65; 32 is the only code that does more than show a toast.
                switch (msg.what) {
                    case 49:
                        SafeToast.makeText(mActivity, R.string.bookmark_saved, Toast.LENGTH_SHORT).show();
                        break;
                    case 50:
                        SafeToast.makeText(mActivity, R.string.bookmark_not_saved, Toast.LENGTH_SHORT).show();
                        break;
                    case 48: {
                        SafeToast.makeText(mActivity, R.string.bookmark_url_already_exisit, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 64: {
                        SafeToast.makeText(mActivity, R.string.quicklink_saved_before, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 65: {
                        SafeToast.makeText(mActivity, R.string.quicklink_saved, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 66: {
                        SafeToast.makeText(mActivity, R.string.quicklink_not_saved, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    case 32: {
                        enterFullScreenMode();
                        break;
                    }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Dispatches on the tapped view's id, usually reporting a port_menu_click event and then
     * acting; ids not listed reach the default branch and do nothing.
     */
    public void onCustomMenuSelected(View view) {

        switch (view.getId()) {

            // Both ids share one data-saving toggle, and the reported status is the new state: if
            // nopicEnabled was true, the mode is switched off and "off" is sent.
            case R.id.action_menu_bandwidth:
            case R.id.action_menu_no_picture: {
                boolean nopicEnabled = BrowserSettings.getInstance().isSaveBandwidthModeEnabled();
                BrowserSettings.getInstance().setSaveBandwidthModeEnabled(!nopicEnabled);
                trackCustomMenuClickEvent("port_data_save");
                Map<String, String> params = new HashMap<String, String>();
                params.put("mode_type", "data_save_mode");
                params.put("status", nopicEnabled ? "off" : "on");
                BrowserReportUtils.report("mode_switch", params);
                break;
            }

            case R.id.action_menu_collection:
                trackCustomMenuClickEvent("port_menu_collection");
                onCollectionClick();
                break;
            case R.id.action_menu_download_management:
                trackCustomMenuClickEvent("port_download");
                DownloadUtils.startDownloadListActivity(mActivity);
                break;
            case R.id.action_menu_exit:
                trackCustomMenuClickEvent("port_exit");
                // The exit step is handed over as a Runnable; when the call returns true the exit
                // is left to that Runnable, and when it returns false the exit runs at once here.
                if(!mActivity.checkShowScoreDialogWhenExit(new Runnable() {
                    @Override
                    public void run() {
                        onClickActionMenuExit();
                    }
                })){
                    onClickActionMenuExit();
                }
                break;
            // Unlike most items, this one reports no analytics event.
            case R.id.action_menu_find_in_page:
                showFindOnPageBar();
                break;
            case R.id.account_layout: {
                // Signed-in users go to their profile; others go to sign-in, with an extra
                // impression event naming portal_menu as the source.
                if (AccountUtils.checkSignIn(mActivity)) {
                    AccountUtils.startProfileActivity(mActivity, "portal_menu");
                    trackCustomMenuClickEvent("my_account");
                } else {
                    AccountUtils.startSignInActivity(mActivity);
                    BrowserReportUtils.report("imp_sign_in", "from", "portal_menu");
                    trackCustomMenuClickEvent("sign_in");
                }
                break;
            }
            case R.id.action_menu_history: {
                trackCustomMenuClickEvent("port_history");
                Intent intent = new Intent(mActivity, BookmarkAndHistoryActivity.class);
                mActivity.startActivity(intent);
                break;
            }
            case R.id.action_menu_incognito: {
                trackCustomMenuClickEvent("incognito_mode");
                // The state is read before changeTabModel switches it, so the toast names the
                // state being entered: with incognito selected the "off" text shows. On a first
                // tap outside incognito, with no stored click, the guide dialog appears instead
                // and the click is stored so later taps get the toast. The mode switches in both
                // cases, and the cast requires mActivity to be a ChromeTabbedActivity.
                boolean isIncognitoSelect = mActivity.getTabModelSelector().isIncognitoSelected();
                if (KVPrefs.isIncongnitoHasClicked() || isIncognitoSelect) {
                    int id = isIncognitoSelect ? R.string.incognito_off :
                            R.string.incognito_on;
                    SafeToast.makeText(view.getContext(), id, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    new DefaultIncognitoGuideDialog(mActivity).show();
                    KVPrefs.setIncongnitoClicked();
                }
                ((ChromeTabbedActivity)mActivity).changeTabModel();
                break;
            }
            case R.id.action_menu_night_mode: {
                // The stored setting and the forced system night flag are set to the same new
                // value; the reported status is that new value.
                boolean nightModeEnabled = BrowserSettings.getInstance().isNightModeEnabled();
                BrowserSettings.getInstance().setNightModeEnabled(!nightModeEnabled);
                SystemUtil.setForceNightMode(!nightModeEnabled);
                trackCustomMenuClickEvent("port_night_mode");
                Map<String, String> params = new HashMap<String, String>();
                params.put("mode_type", "night_mode");
                params.put("status", nightModeEnabled ? "off" : "on");
                BrowserReportUtils.report("mode_switch", params);
                break;
            }
            case R.id.action_menu_refresh: {
                trackCustomMenuClickEvent("port_refresh");
                // Does nothing when there is no current tab.
                Tab refreshTab = getCurrentTab();
                if (refreshTab != null) {
                    refreshTab.reload();
                }
                break;
            }

            case R.id.action_menu_setting: {
                trackCustomMenuClickEvent("port_preference");
                openPreferences();
                break;
            }
            case R.id.action_menu_share: {
                trackCustomMenuClickEvent("port_share");
                // Passes the current tab even when it is null, with the page source tagged as
                // "menu".
                BrowserShareController.shareCurrentPage(mActivity, getCurrentTab(), null, null, null, null, "menu");
                break;
            }
            case R.id.action_menu_snapshot: {
                // Registering first makes the activity the view's context-menu listener, so the
                // menu opened next is built by the activity's own callback.
                openContextMenu(view);
                break;
            }

            case R.id.action_menu_toolbox: {
                trackCustomMenuClickEvent("port_tool_box");
                enterToolBoxMenuMode();
                break;
            }

            case R.id.action_menu_translate:
                // Reports twice: the shared menu event and a translate-specific click from
                // menu_tools.
                TranslateHelper.startTranslate(mActivity);
                trackCustomMenuClickEvent("port_translate");
                TranslateHelper.report("click", "menu_tools");
                break;

            case R.id.action_menu_video: {
                trackCustomMenuClickEvent("port_video");
                startVideoCollectActivity();
                break;
            }

            case R.id.action_menu_web_mode: {
                trackCustomMenuClickEvent("port_web_mode");
                BrowserSettings settting = BrowserSettings.getInstance();
                // toggles between desktop (1) and default (0) user agent
                settting.setUserAgent(settting.getUserAgent()
                        != 1 ? 1 : 0);
                break;
            }
        case R.id.action_menu_ad_block:
        {
            // The red-point flag is read before the tip is hidden below, so the event records
            // whether the tip was showing at tap time. Turning ad blocking on does not flip the
            // setting here; it shows the prompt dialog. Turning it off goes straight to
            // AdCheckHelper.
            boolean newAdBlockStatus = !BrowserSettings.getInstance().isAdBlockEnable();
            trackAdblocClickEvent("port_ad_block",AdCheckHelper.getInstance().canShowAdMenuItemTips(),newAdBlockStatus);
            if (newAdBlockStatus) {
                AdBlockPromptDialog dialog =  new AdBlockPromptDialog(mActivity,"1");
                dialog.show();
            }else {
                AdCheckHelper.getInstance().setAdBlockEnable(mActivity,newAdBlockStatus);
            }
            // The tip is hidden whichever way the switch goes, but only when the tapped view is a
            // ListMenuItem.
            if(view instanceof  ListMenuItem) {
                ((ListMenuItem)view).setItemTipsVisibility(View.GONE);
            }

            break;
        }
        default:
            break;
        }
    }

    /**
     * Single-parameter form of the port_menu_click event used by most menu items.
     */
    private void trackCustomMenuClickEvent(String function_name) {
        BrowserReportUtils.report("port_menu_click", "function_name", function_name);
    }
    /**
     * Ad-block variant of port_menu_click, adding red_point as yes/no and switch as the new on/off
     * state.
     */
    private void trackAdblocClickEvent(String function_name,boolean hasRedPoint,boolean on){
        Map<String, String> params = new HashMap<String, String>();
        params.put("function_name", function_name);
        params.put("red_point",hasRedPoint?"yes":"no");
        params.put("switch",on?"on":"off");
        BrowserReportUtils.report("port_menu_click", params);
    }
    private void startVideoCollectActivity() {
    }

    private void openPreferences() {
        // The title is passed as a string resource id in an int extra, and the result comes back
        // under request code 3.
        Intent intent = new Intent(mActivity, BrowserSettingsActivity.class);
        intent.putExtra("browser_preference_show_fragment_title", R.string.menu_preferences);
        mActivity.startActivityForResult(intent, 3);
    }

    private void openContextMenu(View p1) {
        mActivity.registerForContextMenu(p1);
        mActivity.openContextMenu(p1);
    }

    /**
     * Empty title or url drops the request silently, with no toast even when isShowToast is true.
     * Otherwise a database-executor task looks up the url. An id of -1 means it is not stored, so
     * a new bookmark is inserted. Any other id updates that bookmark's title, so saving the same
     * url twice never adds a second entry. The outcome reaches the handler as 49 on success or 50
     * on failure, and only when isShowToast is set.
     */
    private void addBookmark(String title, final String url, final boolean isShowToast) {
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
            BrowserExecutorManager.postForDbTasks(new Runnable() {
                @Override
                public void run() {
                    // The task runs later on another thread, so the activity field is checked
                    // again before its context is used.
                    if (mActivity != null) {
                        Context context = mActivity.getApplicationContext();
                        long id = BookmarkUtils.getBookmarkIdFromUrl(context, url);
                        boolean isSuccess = false;
                        if (id == -1) {
                            isSuccess = BookmarkUtils.addBookmark(context, false, url, title, null, 1L);
                        } else {
                            isSuccess = BookmarkUtils.updateBookmark(context, id, url, title);
                        }
                        if (isShowToast) {
                            mHandler.sendEmptyMessage(isSuccess ? 49 : 50);
                        }
                    }
                }
            });
        }
    }

    private void onCollectionClick() {
        // The tapped page is bookmarked at once, with no result toast, and a long toast offers a
        // tip. Tapping the tip opens the dialog for editing the saved page and choosing where to
        // add it.
        final TextView tv = (TextView)View.inflate(mActivity, R.layout.edit_bookmark_tips, null);
        tv.setBackgroundResource(R.drawable.edit_bookmark_tips);
        tv.setText(Html.fromHtml(mActivity.getString(R.string.edit_bookmark_tips)));
        // Held in a final local so the tip's click handler can cancel this same toast.
        final Toast toast = SafeToast.makeView(mActivity, tv, Toast.LENGTH_LONG);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View view) {
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
                // Dismisses the tip before the shortcut dialog opens.
                toast.cancel();
                collectionPages();
                reportBookmarkToast("click");
            }
        });
        // The tip shows even when there is no tab, but the quiet save and the "show" report need
        // one.
        toast.show();
        Tab tab = getCurrentTab();
        if (tab != null) {
            addBookmark(tab.getTitle(), tab.getOriginalUrl(), false);
            reportBookmarkToast("show");
        }
    }

    private void reportBookmarkToast(String op) {
        // Reads the current tab again at report time, so nothing is reported when none exists; the
        // event key is spelled "fover_url" as the receiving side expects.
        Tab tab = getCurrentTab();
        if (tab != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("fover_url", HomepageUtil.getReportWrapperUrl(tab.getOriginalUrl()));
            params.put("op", op);
            BrowserReportUtils.report("bookmark_add", params);
        }
    }

    /**
     * Opens the dialog filled with the current tab's title and original url, then attaches a
     * listener. The listener takes one of three targets (bookmark, speed dial or launcher) with
     * the title and url the dialog passes back, and each reports a port_add event naming that
     * target.
     */
    private void collectionPages() {
        Tab tab = getCurrentTab();
        if (tab == null) {
            return;
        }
        String title = tab.getTitle();
        final String url = tab.getOriginalUrl();
        AddShortcutDialogFragment fragment = new AddShortcutDialogFragment(title, url);
        fragment.show(mActivity.getFragmentManager(), "addShortcutdialog");
        fragment.setAddShortcutListener(new AddShortcutDialogFragment.AddShortcutListener() {
            @Override
            public void sendAddBookmark(String title, String url) {
                // This path asks for the result toast, and an existing bookmark for the same url
                // is updated rather than duplicated.
                addBookmark(title, url, true);
                Map<String, String> params = new HashMap<String, String>();
                params.put("fover_url", HomepageUtil.getReportWrapperUrl(url));
                params.put("add_position", "add_to_bookmark");
                BrowserReportUtils.report("port_add", params);
            }

            @Override
            public void sendHomePage(String title, String url) {
                addQuicklink(title, url);
                Map<String, String> params = new HashMap<String, String>();
                params.put("fover_url", HomepageUtil.getReportWrapperUrl(url));
                params.put("add_position", "add_to_speed_dial");
                BrowserReportUtils.report("port_add", params);
            }

            @Override
            public void sendDesktop(String title, String url) {
                // The favicon comes from the tab current when the callback fires, not the tab the
                // dialog opened for; with no tab a null bitmap goes to createShortcutIcon.
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
                    return;
                }
                Context context = mActivity.getApplicationContext();
                Bitmap bitmap = getCurrentTab() != null ? getCurrentTab().getFavicon() : null;
                ShortcutUtil.sendShortcut(context, title, url,
                        ShortcutUtil.createShortcutIcon(mActivity.getApplicationContext(), bitmap));
                Map<String, String> params = new HashMap<String, String>();
                params.put("fover_url", HomepageUtil.getReportWrapperUrl(url));
                params.put("add_position", "add_to_launcher");
                BrowserReportUtils.report("port_add", params);
            }
        });
    }

    /**
     * Validates the input and picks a favicon. The duplicate check runs on the calling thread; the
     * IO task then prepares and saves the icon and posts the database insert to another IO thread.
     * The saved message 65 is queued right after that post, without waiting for the insert to
     * finish.
     */
    private void addQuicklink(final String title, final String url) {
        Tab tab = getCurrentTab();
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
            return;
        }
        final Context context = mActivity.getApplicationContext();
        final Bitmap bitmap;
        // A failed or missing favicon is replaced by null, so the icon saved later is null as
        // well.
        if (tab == null || tab.isCurrentFaviconError()) {
            bitmap = null;
        } else {
            bitmap = tab.getFavicon();
        }

        // When the url already exists as a quick link, the user is told and nothing is saved, so
        // no second entry appears.
        boolean checkQuicklinkExists = QuicklinkUtils.checkSameQuicklink(context, url, false, null);
        if (checkQuicklinkExists) {
            SafeToast.makeText(mActivity, R.string.quicklink_saved_before, Toast.LENGTH_LONG).show();
            mHandler.sendEmptyMessage(64);
            return;
        }
        BrowserExecutorManager.postForIoTasks(new Runnable() {
            @Override
            public void run() {
                if (mActivity == null) {
                    return;
                }
                Bitmap newBitmap = null;
                // icons larger than 32 KB are re-encoded as PNG before saving
                if (bitmap != null && bitmap.getByteCount() / 1024 > 32) {
                    ByteArrayOutputStream out = null;
                    try {
                        out = new ByteArrayOutputStream();
                        // getByteCount is integer-divided by 1024. A 96x96 ARGB_8888 icon is 36864
                        // bytes, giving 36, which is over 32, so it is re-encoded. A 64x64 icon is
                        // 16384 bytes, giving 16, so it is kept. Even 33791 bytes gives 32 and
                        // skips re-encoding. If flushing throws, newBitmap stays null and a null
                        // icon is saved.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        byte[] tempData = out.toByteArray();
                        newBitmap = BitmapFactory.decodeByteArray(tempData, 0, tempData.length);
                    } catch (IOException e) {
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    newBitmap = bitmap;
                }
                // The icon is stored against the url before the site row is inserted.
                QuicklinkUtils.saveQuicklinkIcon(context, url, newBitmap);

                BackgroundThread.postOnIOThread(new Runnable() {
                    @Override
                    public void run() {
                        // Describes a user-added, deletable, non-recommended site entry. Its id is
                        // an underscore plus the current time in milliseconds, so two links added
                        // in the same millisecond would share an id.
                        ServerSite ss = new ServerSite();
                        ss.site = new ServerSite.Site();
                        ss.grid_type = ServerSite.GridType.SITE;
                        ss.site.rec = false;
                        ss.site.allow_delete = true;
                        ss.recommend_app = false;
                        ss.site.is_deleted = false;
                        ss.site.site_id = "_" + String.valueOf(System.currentTimeMillis());
                        ss.site.name = title;
                        ss.site.link_url = url;
                        ss.site.link_type = 1;
                        ss.from_type = 1;
                        ss.site.version = 0;
                        // The new link goes to position count + 1, after the existing top links.
                        // When the count is 0, the link becomes the first one.
                        int count = QuickLinksDataCRUDHelper.getTopQuickLinkCount(context);
                        // A negative count skips the insert and the reload, yet message 65 is
                        // still sent.
                        if (count >= 0) {
                            QuickLinksDataCRUDHelper.insertQuickLinkToDatabaseSync(context, ss,
                            count + 1);
                            // Re-reads from the database after the synchronous insert, so readers
                            // of the provider see the new link.
                            QuickLinksDataProvider.getInstance(context).reloadFromDatabaseSync();
                        }
                    }
                });

                mHandler.sendEmptyMessage(65);
            }
        });
    }

    private void onClickActionMenuExit() {
        // The confirm-on-exit setting decides whether the dialog appears; when it is off the
        // browser exits with no prompt.
        if (BrowserSettings.getInstance().isConfirmForExitEnabled()) {
            displayExitDialog();
        } else {
            exitBrowser();
        }
    }

    private void displayExitDialog() {
        // Builds the exit dialog from two rows. The clear-history row saves its setting on every
        // tap, and those saves stay even if the user then cancels. The do-not-remind row only
        // flips its checkbox until OK is pressed.
        ViewGroup exitView = (ViewGroup) ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.exit_dialog, null, false);
        ViewGroup view1 = (ViewGroup)exitView.findViewById(R.id.clear_history);
        CheckBox checkbox = (CheckBox) view1.findViewById(miui.support.R.id.checkbox);
        // Starts the checkbox at the stored setting so the first tap flips from what the user
        // actually has.
        checkbox.setChecked(BrowserSettings.getInstance().isClearHistoryForExitEnabled());
        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View p11) {
                SensorsDataAutoTrackHelper.trackViewOnClick(p11);
                ViewGroup view = (ViewGroup) p11;
                BrowserSettings.getInstance().setClearHistoryForExitEnabled(!BrowserSettings.getInstance()
                        .isClearHistoryForExitEnabled());
                // Looks up the checkbox inside the tapped row and sets it from the stored value
                // after the toggle, so the box always matches the setting.
                CheckBox checkbox = (CheckBox) view.findViewById(miui.support.R.id.checkbox);
                checkbox.setChecked(BrowserSettings.getInstance().isClearHistoryForExitEnabled());
            }
        });
        ViewGroup view2 = (ViewGroup)exitView.findViewById(R.id.not_remind_again);
        final CheckBox remindCheckBox = (CheckBox) view2.findViewById(R.id.checkbox1);
        view2.setOnClickListener(new View.OnClickListener() {
            @Override
            @SensorsDataInstrumented
            public void onClick(View p11) {
                SensorsDataAutoTrackHelper.trackViewOnClick(p11);
                if (remindCheckBox.isChecked()) {
                    remindCheckBox.setChecked(false);
                } else {
                    remindCheckBox.setChecked(true);
                }
            }
        });
        new AlertDialog.Builder(mActivity).setTitle(R.string.exit_browser_warning)
                .setView(exitView)
                .setPositiveButton(miui.support.R.string.common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    @SensorsDataInstrumented
                    public void onClick(DialogInterface dialog, int which) {
                        SensorsDataAutoTrackHelper.trackDialog(dialog, which);
                        // The dialog appears only while confirm-on-exit is enabled, so flipping it
                        // here turns the prompt off for later exits.
                        if (remindCheckBox.isChecked()) {
                            BrowserSettings.getInstance().setConfirmForExitEnabled(! BrowserSettings.getInstance()
                                    .isConfirmForExitEnabled());
                        }
                        exitBrowser();
                    }
                })
                .setNegativeButton(miui.support.R.string.common_cancel, null).show();
    }
    /**
     * Each wrapper below forwards to the helper and does nothing, or returns null, when no helper
     * was given.
     */
    private Tab getCurrentTab() {
        if(mMenuHelper!=null) {
            return mMenuHelper.getCurrentTab();
        }
        return null;
    }
    private void exitBrowser() {
        if(mMenuHelper!=null){
            mMenuHelper.exitBrowser();
        }
    }
    private void showFindOnPageBar() {
        if(mMenuHelper!=null){
            mMenuHelper.showFindOnPageBar();
        }
    }
    private void enterToolBoxMenuMode() {
        if(mMenuHelper!=null){
            mMenuHelper.enterToolBoxMenuMode();
        }
    }
    private void enterFullScreenMode(){
        if(mMenuHelper!=null){
            mMenuHelper.enterFullScreenMode();
        }
    }
    public void onDestroy() {
        if(mHandler != null) {
            // A null token removes every pending message and callback, so no queued toast or
            // full-screen switch fires after teardown.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
