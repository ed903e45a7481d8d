/*
 * Hosts the info flow page in a SafeWebView created lazily by loadInfoFlow and released by
 * destroyWebView, with a JavaScript bridge exposed to the page as "infoFlow". The page calls
 * registerFunctionList with a JSON map of its own function names. The bridge stores these names
 * and later uses them to call into the page for refresh and tab selection. The selected flag flows
 * both ways: the page reads it through the bridge, and setSelectedInfoFlowTab pushes changes to
 * the page. The destroyed flag and the handler queue make sure registrations that arrive after
 * destroyWebView are dropped.
 */
package miui.globalbrowser.news.infoflow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.enhancewebview.SafeWebView;
import miui.globalbrowser.common_business.theme.night.NightModeManager;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoFlowWebView extends FrameLayout {

    private SafeWebView webView;

    private InfoFlowStateListener infoFlowListener;

    private boolean destroyed; // 是否已经调用了destroy方法

    /**
     * Created when the view is constructed, so posted bridge work runs on the thread that built
     * the view, not on the WebView's JavaScript thread.
     */
    private Handler handler = new Handler();

    private InfoFlowJsBridge jsBridge = new InfoFlowJsBridge();

    public interface ViewCallback {
    }

    /**
     * Read by the page through isSelected and by resumeWebView, which skips onResume while this is
     * false.
     */
    private boolean selected = false;

    private class InfoFlowJsBridge implements IInfoFlowApi {
        /**
         * Maps a bridge key ("refresh" or "setSelected") to the function name the page registered
         * for it; stays empty until the page calls registerFunctionList.
         */
        private Map<String, String> jsMethodNames = new HashMap<>();

        /**
         * A string starting with "{" is treated as an object literal and inserted raw; anything
         * else is quoted, e.g. abc becomes 'abc'.
         */
        private void appendArg(StringBuilder builder, Object arg) {
            if (arg.toString().startsWith("{")) { // 对象不放''里面
                builder.append(arg.toString());
            } else { // String 放''里面
                builder.append("'");
                builder.append(arg.toString());
                builder.append("'");
            }
        }

        private void executeJsMethodWithArg(String name, Object arg) {
            executeJsMethod(name, arg, null);
        }

        /**
         * Builds a javascript: call from the registered name, with non-String args inserted by
         * toString. For example, with setSelected registered as onSel, true gives
         * javascript:onSel(true). If only arg2 is set, it becomes the sole argument. An
         * unregistered name is only logged, so calls made before the page registers are lost.
         */
        private void executeJsMethod(String name, Object arg1, Object arg2) {
            if (webView != null) {
                String jsMethodName = this.jsMethodNames.get(name);
                if (!TextUtils.isEmpty(jsMethodName)) {
                    if (LogUtil.enable()) {
                        LogUtil.v("InfoFlowWebView", "executeJSMethod "
                                        + " execute " + " name:" + name + " jsMethodName:" + jsMethodName + " arg1:" + arg1 + " arg2:" + arg2);
                    }

                    StringBuilder builder = new StringBuilder();
                    builder.append("javascript:");
                    builder.append(jsMethodName);
                    builder.append("(");

                    if (arg1 != null) {
                        if (arg1 instanceof String) {
                            appendArg(builder, arg1);
                        } else {
                            builder.append(arg1.toString());
                        }

                        if (arg2 != null) {
                            builder.append(",");
                            if (arg2 instanceof String) {
                                appendArg(builder, arg2);
                            } else {
                                builder.append(arg2.toString());
                            }
                        }
                    } else if (arg2 != null) {
                        if (arg2 instanceof String) {
                            appendArg(builder, arg2);
                        } else {
                            builder.append(arg2.toString());
                        }
                    }

                    builder.append(")");

                    WebViewUtils.evaluateJavascript(webView, builder.toString());
                } else {
                    if (LogUtil.enable()) {
                        LogUtil.i("InfoFlowWebView", "executeJSMethod "
                                        + " cannot find js method "
                                        + " name:" + name);
                    }
                }
            } else {
                LogUtil.i("InfoFlowWebView", "executeJSMethod  mWebView is null");
            }
        }

        /**
         * Keys that are absent or JSON null leave any earlier entry in place, so a new
         * registration never removes a name.
         */
        private void putJsMethodName(JSONObject jsonObject, String name) throws JSONException {
            if (!jsonObject.isNull(name)) {
                this.jsMethodNames.put(name, jsonObject.getString(name));
            }
        }

        /**
         * Falls back to a full reload when the page has not registered its own refresh function.
         */
        public void refresh() {
            if (TextUtils.isEmpty(this.jsMethodNames.get("refresh"))) {
                if (webView != null) {
                    webView.reload();
                }
            } else {
                executeJsMethod("refresh", null, null);
            }
        }

        /**
         * The boolean is boxed, not a String, so it goes into the call unquoted.
         */
        public void setSelected(boolean isSelected) {
            executeJsMethodWithArg("setSelected", isSelected);
        }

        /**
         * Called by page script, so this runs on the WebView's JavaScript thread rather than the
         * UI thread.
         */
        @JavascriptInterface
        @Override
        public boolean isNightMode() {
            return NightModeManager.getInstance().isNightMode();
        }

        @JavascriptInterface
        @Override
        public boolean isSelected() {
            return selected;
        }

        @JavascriptInterface
        @Override
        public void registerFunctionList(final String jsInterface) {
            if (LogUtil.enable()) {
                LogUtil.d("InfoFlowWebView", "registerFunctionList  " + jsInterface);
            }

            // The map update and onReady are posted to the handler so they leave the JavaScript
            // thread. For example, {"refresh":"app.refresh"} registers refresh only, so
            // setSelected calls are then dropped. onReady fires for any non-empty string, even one
            // that fails to parse.
            handler.post(() -> {
                // 已经destroy时不做任何处理
                if (destroyed) {
                    return;
                }

                if (!TextUtils.isEmpty(jsInterface)) {
                    try {
                        JSONObject jsonObject = new JSONObject(jsInterface);

                        this.putJsMethodName(jsonObject, "refresh");
                        this.putJsMethodName(jsonObject, "setSelected");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (infoFlowListener != null) {
                        infoFlowListener.onReady();
                    }
                }
            });
        }
    }

    private InfoFlowWebView(Context context) {
        super(context);
    }


    public InfoFlowWebView(Context context, ViewCallback viewCallback) {
        this(context, null, viewCallback);
    }
    /**
     * The listener may be null, in which case the page becoming ready goes unreported.
     */
    public InfoFlowWebView(Context context, InfoFlowStateListener listener, ViewCallback viewCallback) {
        this(context);
        this.infoFlowListener = listener;
    }

    /**
     * Returns false when there is no view or no history, so the caller can handle the back action
     * itself.
     */
    public boolean goBack() {
        boolean canGoBack = false;
        if (this.webView != null) {
            canGoBack = this.webView.canGoBack();
            if (canGoBack) {
                this.webView.goBack();
            }
        }

        return canGoBack;
    }

    public SafeWebView getRealWebView() {
        return this.webView;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTouchListener() {
    }

    public void setHasInjectJS(boolean has) {

    }

    public void onPageFinished(WebView view) {

    }

    /**
     * Only the first call creates and loads a view; later calls are ignored, whatever the URL,
     * until destroyWebView clears it. A view created after destroy takes the page's registrations
     * again.
     */
    public void loadInfoFlow(WebViewClient webViewClient, WebChromeClient webChromeClient, String url) {
        if (this.webView != null) {
            return;
        }
        // Clears the flag so that registrations posted by the new page are accepted again.
        this.destroyed = false;
        SafeWebView webView = new SafeWebView(getContext());
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        webView.addJavascriptInterface(jsBridge, "infoFlow");
        this.webView = webView;

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );

        // Index 0 places the web view beneath any other children of this frame.
        addView(this.webView, 0, lp);
        this.webView.loadUrl(url);
        initTouchListener();

    }

    /**
     * The clients are detached before destroy so that no page callbacks reach them during
     * teardown. Clearing the handler drops any registerFunctionList work still queued, and
     * destroyed covers work posted later. The flag is set even when there was no view.
     */
    public void destroyWebView() {
        if (this.webView != null) {
            removeView(this.webView);
            this.webView.setWebViewClient(null);
            this.webView.setWebChromeClient(null);
            this.webView.destroy();
            this.webView = null;
        }

        this.handler.removeCallbacksAndMessages(null);

        this.destroyed = true;
    }

    /**
     * Changes only the WebView's background color; the page learns the mode by calling
     * isNightMode.
     */
    public void setNightMode(boolean enabled) {
        if (this.webView != null) {
            this.webView.setBackgroundColor(enabled ? Color.BLACK : Color.WHITE);
        }
    }

    public void pauseWebView() {
        if (this.webView != null) {
            this.webView.onPause();
        }
    }

    /**
     * Pausing is unconditional, but resuming happens only for the selected tab.
     */
    public void resumeWebView() {
        if (this.webView != null && selected) {
            this.webView.onResume();
        }
    }

    public void refresh() {
        this.jsBridge.refresh();
    }

    /**
     * Stores the flag before pushing it, so a page that reads isSelected sees the same value. This
     * does not pause or resume the view.
     */
    public void setSelectedInfoFlowTab(boolean isSelectedInfoFlow) {
        selected = isSelectedInfoFlow;
        jsBridge.setSelected(selected);
    }
}
