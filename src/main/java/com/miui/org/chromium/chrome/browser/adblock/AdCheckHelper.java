/*
 * Decides whether to offer the ad-blocking prompt and, if so, runs a check script in the page,
 * with a JavaScript bridge that carries results back. startCheckAds gates on the stored switch
 * state, a two-day cool-down, a two-show limit and a remote flag. It then builds element-hiding
 * selectors on an io thread, stores them in the bridge and evaluates the script on the main
 * thread. The bridge hands the selectors to the page through getElemhideSelectors and accepts
 * onAdDetected. That callback shows the prompt only if the current tab still has the same URL and
 * id, then records the show count and time. registerBridge must have run on the WebView for the
 * page to reach the bridge.
 */
package com.miui.org.chromium.chrome.browser.adblock;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import core.base.app.activity.lifecycle.AppContextHolder;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.util.List;

import miui.globalbrowser.common.util.AssetUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.config.RemoteConfigManager;

import org.json.JSONObject;

/**
 * 校验是否需要显示弹窗
 */
public class AdCheckHelper {

    /**
     * Set by each startCheckAds and read by onAdDetected. It is held weakly so this singleton does
     * not keep a finished activity alive.
     */
    private WeakReference<ChromeActivity> activityRef;
    /**
     * Read from assets on the first lookup that finds selectors, then reused for later pages.
     */
    private String checkScript;
    /**
     * One bridge instance is shared by every WebView passed to registerBridge, so all of them see
     * the selectors of the latest check until they are cleared or replaced.
     */
    private AdJsBridge jsBridge = new AdJsBridge();
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object.
     */
    private volatile static AdCheckHelper instance;

    private AdCheckHelper() {

    }

    /**
     * Set by markSwitchClicked, including through applyAdblockSwitch, and nothing here clears it.
     * Once true, startCheckAds and canCheckAds stop for good.
     */
    private boolean isSwitchClicked() {
        return KvPrefs.getBooleanValue("adblock_switch_has_clicked", false);
    }

    /**
     * Returns true only when the rule lists are enabled, the user's adblock setting is still off,
     * the parser is usable and the remote red point flag is on. The first failing check returns
     * false.
     */
    private boolean shouldCheck() {

        // 如果黑名单已关闭
        if (!AdblockUpdater.getInstance(AppContextHolder.getAppContext()).isEnabled()){
            return false;
        }

        // 屏蔽广告开关已打开
        if (BrowserPreferences.getInstance().isAdblockEnabled()) {
            return false;
        }

        // ADBLOCKPLUS组件不可用
        if (!AdblockPlusHelper.getInstance().isAvailable()){
            return false;
        }

        // 远程开关已关闭
        if (!RemoteConfigManager.getInstance().isAdblockRedPointEnabled()){
            return false;
        }
        return true;
    }

    public static AdCheckHelper getInstance() {
        if (instance == null) {
            synchronized (AdCheckHelper.class) {
                if (instance == null) {
                    instance = new AdCheckHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Defaults to 0 when no prompt was ever shown, so the two-day cool-down in startCheckAds
     * passes on the first check.
     */
    private long getLastPromptTime() {
        return KvPrefs.getLongValue("adblock_last_prompt_show_time", 0);
    }

    private int getPromptCount() {
        return KvPrefs.getIntValue("adblock_prompt_dialog_show_count", 0);
    }

    private void savePromptTime() {
        KvPrefs.putLongValue("adblock_last_prompt_show_time", System.currentTimeMillis());
    }

    private void incrementPromptCount() {
        KvPrefs.putIntValue("adblock_prompt_dialog_show_count", getPromptCount() + 1);
    }

    public void registerBridge(WebView webView) {
        webView.addJavascriptInterface(jsBridge, "adChecker");
    }

    /**
     * 是否需要检查广告
     */
    public boolean canCheckAds() {
        // Example: lists enabled, adblock off, parser available, red point on and switch never
        // clicked gives true; flipping any one of these gives false.
        return shouldCheck() && !isSwitchClicked();
    }

    /**
     * After this, getElemhideSelectors returns "[]" until the next check stores new selectors.
     */
    public void resetBridge() {
        jsBridge.clearSelectors();
    }

    /**
     * Saves the choice as both the adblock setting and the notification setting and confirms it
     * with a toast. It marks the switch as clicked so no further prompts are offered, then
     * refreshes the toolbar's adblock indicator.
     */
    public void applyAdblockSwitch(ChromeActivity chromeActivity, boolean enabled) {
        BrowserPreferences preferences = BrowserPreferences.getInstance();
        preferences.setAdblockEnabled(enabled);
        preferences.setAdblockNotification(enabled);
        SafeToast.makeText(chromeActivity, enabled ? R.string.adblock_scan_done : R.string.adblock_prompt_switch_toast_closed, Toast.LENGTH_SHORT).show();
        markSwitchClicked();
        chromeActivity.getToolbarPhone().getLocationBar().refreshAdblockState();
    }

    public void markSwitchClicked(){
        KvPrefs.putBooleanValue("adblock_switch_has_clicked", true);
    }

    public void markMoreClicked(){
        KvPrefs.putBooleanValue("has_more_clicked", true);
    }

    /**
     * The check is abandoned with a warning when adblock is already on, the switch was clicked,
     * the last prompt was under two days ago or two prompts were already shown. It also stops,
     * without a log, when the remote window flag is off.
     */
    public void startCheckAds(final ChromeActivity chromeActivity, final WebView webView, final String url, final int tabId) {
        if(BrowserPreferences.getInstance().isAdblockEnabled()){
            LogUtil.w("AdCheckHelper", "startCheckAds switch is open");
            return ;
        }

        if (isSwitchClicked()){
            LogUtil.w("AdCheckHelper", "adblock switch has clicked");
            return ;
        }

        // Example: a prompt shown 36 hours ago gives 1.5 days, which is under the 2-day window, so
        // the check is skipped; after 48 hours it proceeds.
        if (System.currentTimeMillis() - getLastPromptTime() < 2 * DateUtils.DAY_IN_MILLIS){
            LogUtil.w("AdCheckHelper", "adblock check too frequently");
            return ;
        }

        // 弹窗次数已达上限
        if (getPromptCount() >= 2){
            LogUtil.w("AdCheckHelper", "prompt count reach max");
            return;
        }

        // 远程配置
        if (!RemoteConfigManager.getInstance().isAdblockWindowEnabled()) {
            return ;
        }

        this.activityRef = new WeakReference<>(chromeActivity);
        // Selectors from an earlier page are cleared, so the page sees "[]" until this lookup
        // finishes.
        this.jsBridge.clearSelectors();

        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Runs on an io thread. A null or empty list emits nothing, so no script is
                // evaluated and only onComplete fires.
                List<String> selectors = AdblockPlusHelper.getInstance().getPromptSelectors(url, AppContextHolder.getAppContext());
                if (selectors != null && !selectors.isEmpty()) {
                    String selectorsJson = AdblockUtils.toJsonArray(selectors);
                    jsBridge.setSelectors(selectorsJson);
                    if (TextUtils.isEmpty(checkScript)) {
                        checkScript = AssetUtils.readAsset(AppContextHolder.getAppContext(), "adblock/checkHide.js");
                    }
                    // The URL is JSON-quoted so quotes or backslashes in it still form a valid
                    // JavaScript string literal. tabId goes in as a plain number, and the script
                    // ends by calling checkHide with both values.
                    String script = checkScript + " var tabUrl=" + JSONObject.quote(url) + "; var tabId=" + tabId + "; checkHide(tabUrl, tabId);";
                    emitter.onNext(script);
                }
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String script) throws Exception {
                // Runs on the main thread, which WebView calls require.
                WebViewUtils.evaluateJavascript(webView, script);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // A failure in the selector lookup or the asset read lands here and is only
                // logged.
                LogUtil.w("AdCheckHelper", "adblock check failed: " + throwable);
            }
        });
    }

    private class AdJsBridge {

        /**
         * JSON array text built by AdblockUtils.toJsonArray, or null after clearSelectors.
         */
        private volatile String hideSelectors;

        public void clearSelectors() {
            hideSelectors = null;
        }

        public void setSelectors(String selectors) {
            hideSelectors = selectors;
        }

        @JavascriptInterface
        public String getElemhideSelectors() {
            // Null and empty both map to an empty JSON array, so the page always receives
            // parseable JSON.
            if (TextUtils.isEmpty(hideSelectors)) {
                return "[]";
            }
            return hideSelectors;
        }

        @JavascriptInterface
        public void onAdDetected(final String url, final int tabId) {
            // Example: the page reports tab 7, but the user has since switched to tab 8. The id
            // test then fails, and nothing is shown or counted.
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Either no check has run yet or the activity has already been collected.
                    if(activityRef == null || activityRef.get() == null) {
                        return;
                    }

                    ChromeActivity activity = activityRef.get();
                    final Tab tab = activity.getCurrentTab();
                    if (tab != null && tab.getUrl().equals(url) && tab.getTabId() == tabId) {
                        new AdblockPromptDialog(activity, "2").show();
                        incrementPromptCount();
                        savePromptTime();
                    }
                }
            });
        }
    }
}
