/*
 * Hosts the YouTube sign-in page in a WebView and closes itself once sign-in is detected. After
 * each page finishes, checkLoginAndSync looks for a SID cookie. If one is found, a configured
 * script reads the avatar URL for caching, and onLoginSuccess then toasts, reports and finishes,
 * even when the config is missing. The chrome client maps load progress onto a progress bar and
 * reapplies web night mode, and the web client shows the bar again on each navigation. Both
 * clients hold the activity weakly and do nothing once it is finishing. A global layout listener
 * pads the root view by the soft keyboard's height.
 */
package miui.globalbrowser.news.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import io.reactivex.Observable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.retrofit.error.EmptyException;
import miui.globalbrowser.common.util.NotchUtils;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common.util.ActivityUtils;
import miui.globalbrowser.common.util.StatusBarUtils;
import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.widget.PageProgressView;
import miui.globalbrowser.common_business.enhancewebview.NightModeHelper;
import miui.globalbrowser.common_business.enhancewebview.RenderProcessWebViewClient;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.ui.BasePermissionActivity;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.utils.ChannelIdParser;
import miui.globalbrowser.news.webconverter.ConverterManager;
import miui.globalbrowser.news.webconverter.youtubelist.YoutubeListConfig;

public class YoutubeLoginActivity extends BasePermissionActivity implements View.OnClickListener {
    /**
     * The window's content frame, measured to work out the keyboard height.
     */
    protected FrameLayout rootLayout;
    private WebView webView;
    private ImageView backButton;
    private PageProgressView progressView;
    private String signinWay;
	private String channelId;
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * Layout root that receives the keyboard padding and the themed background. It must be
     * assigned before the layout listener that uses it is registered.
     */
    private View rootView;

    private int computeKeyboardHeight() {
        int keyboardHeight = 0;
        // In multi-window mode no keyboard offset is applied.
        if (ActivityUtils.isInMultiWindowMode(this)) {
            return 0;
        }
        Rect rectgle = new Rect();
        rootLayout.getWindowVisibleDisplayFrame(rectgle);
        // For example, a root 2000 px tall whose visible frame ends at 1200 gives 800 px covered
        // by the keyboard.
        keyboardHeight = this.rootLayout.getHeight() - rectgle.bottom;
        return keyboardHeight;
    }

    private void onLayoutChanged() {
        int keyboardHeight = computeKeyboardHeight();
        updateBottomPadding(keyboardHeight);
    }

    private void updateBottomPadding(int paddingBottom) {
        // Negative values, which occur when the visible frame ends below the root's height, are
        // clamped to 0.
        if (paddingBottom < 0) {
            paddingBottom = 0;
        }
        // Setting padding causes another layout pass that calls back into this method, so only a
        // changed value is applied.
        if (this.rootView.getPaddingBottom() != paddingBottom) {
            this.rootView.setPaddingRelative(0, 0, 0, paddingBottom);
        }
    }

    private void checkLoginAndSync(final WebView view) {
        // Without a SID cookie the user hasn't signed in yet and the page stays open; only the web
        // theme is reapplied.
        if (YoutubeSignInChecker.hasSidCookie()) {
            io.reactivex.disposables.Disposable disposable = Observable.create(emitter -> {
                // The config lookup runs off the main thread and the avatar script runs on it.
                YoutubeListConfig config = ConverterManager.getInstance().getListConfig(ApiUrls.youtubeUrl);
                if (config != null && !TextUtils.isEmpty(config.getNameJs)) {
                    emitter.onNext(config);
                    emitter.onComplete();
                } else {
                    emitter.onError(new EmptyException());
                }
            }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(obj -> {
                        String jsStr = ((YoutubeListConfig) obj).getAvatarJs;
                        WebViewUtils.evaluateJavascript(view, jsStr, result -> {
                            if (!TextUtils.isEmpty(result)) {
                                String avatarUrl = ChannelIdParser.parse(result);
                                if (!TextUtils.isEmpty(avatarUrl)
                                        && !TextUtils.equals(avatarUrl, "null")
                                        && !TextUtils.equals(avatarUrl, KvPrefs.getYoutubeAccountAvatar())) {
                                    KvPrefs.setYoutubeAccountAvatar(avatarUrl);
                                }
                            }
                            // Success follows whether or not an avatar was found, and the error
                            // handler below also calls it, so a missing config never keeps the
                            // user on this screen.
                            onLoginSuccess();
                        });
                    }, error -> onLoginSuccess());
            disposables.add(disposable);
        }
        refreshWebTheme();
    }

    private void onLoginSuccess() {
        // Uses the application context because the activity finishes right after showing the
        // toast.
        SafeToast.makeText(AppInfo.getAppContext()
                , R.string.ytb_login_success, Toast.LENGTH_SHORT).show();
        reportSignInEvent("success", signinWay, channelId);
        finish();
    }

    public static void reportSignInEvent(final String op, String signinWay, String channelId) {
        // Same gating and event-name choice as reportSignOutEvent, with op telling the results
        // apart. For example, op "success" with an empty signinWay sends nothing.
        if (!(TextUtils.isEmpty(op) || TextUtils.isEmpty(signinWay))) {
            final Map<String, String> extras = new HashMap<>();
            extras.put("op", op);
            extras.put("signin_way", signinWay);
            boolean isVideoTab = ChannelInfo.isVideoChannel(channelId);
            Analytics.trackWithParams(isVideoTab ? "video_google_count_signin" : "google_count_signin", extras);

        }
    }

    /**
     * Same launch rules as YoutubeAccountActivity.start: a null context is ignored, and a
     * non-Activity caller gets the new-task flag.
     */
    public static void start(Context context, String siginWay, String channelId) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, YoutubeLoginActivity.class);
        intent.putExtra("signin_way", siginWay);
        intent.putExtra("channel_id", channelId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static final class LoginChromeClient extends WebChromeClient {
        /**
         * A weak reference, so the WebView holding this client does not keep a destroyed activity
         * alive.
         */
        private WeakReference<YoutubeLoginActivity> activityRef;
        LoginChromeClient(YoutubeLoginActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            YoutubeLoginActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && activity.progressView != null) {
                // Web night mode is reapplied on every progress step above 20.
                if (newProgress > 20) {
                    activity.refreshWebTheme();
                }
                // Above 80 the bar is hidden once, and later steps return early.
                if (newProgress > 80) {
                    if (activity.progressView.getVisibility() == View.GONE) {
                        return;
                    }
                    activity.progressView.setVisibility(View.GONE);
                } else {
                    // Progress up to 80 is scaled by 10000/80, for example 40 becomes 5000 and 80
                    // becomes 10000.
                    activity.progressView.setProgress((newProgress * 10000) / 80);
                }
            }
        }
    }

    private static final class LoginWebViewClient extends RenderProcessWebViewClient {
        private WeakReference<YoutubeLoginActivity> activityRef;

        LoginWebViewClient(YoutubeLoginActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtil.d("YoutubeLoginActivity", "onPageFinished:: url = " + url);
            YoutubeLoginActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && activity.progressView != null) {
                // Every finished page, including redirects within the sign-in flow, checks the
                // cookie again.
                activity.checkLoginAndSync(view);
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            YoutubeLoginActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && activity.progressView != null) {
                // Shows the bar again after the chrome client hid it, since each navigation starts
                // a new load.
                activity.progressView.setVisibility(View.VISIBLE);
                LogUtil.d("YoutubeLoginActivity", "onPageStarted:: url = " + url);
            }
        }
    }

    private void applyTheme() {
        boolean isNightMode = NightModeManager.getInstance().isNightMode();
        StatusBarUtils.setLightStatusBar(this, !isNightMode);
        rootView.setBackgroundColor(getResources().getColor(isNightMode ? R.color.video_recommend_background_night : R.color.video_recommend_background));
        backButton.setImageResource(isNightMode ? R.drawable.ic_detail_back_btn_night : R.drawable.ic_detail_back_btn);
        refreshWebTheme();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_youtube_login;
    }

    /**
     * Called from page finish, the chrome client and applyTheme, so the page's theme follows the
     * app's night mode as content loads.
     */
    public void refreshWebTheme() {
        if (NightModeManager.getInstance().isNightMode()) {
            NightModeHelper.enableNightMode(webView);
        } else {
            NightModeHelper.disableNightMode(webView);
        }
    }

    protected void initViews() {
        rootLayout = getWindow().getDecorView().findViewById(android.R.id.content);
        backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(this);
        NotchUtils.adjustForNotch(this, (ViewGroup.MarginLayoutParams) backButton.getLayoutParams());
        progressView = findViewById(R.id.progress);
        progressView.setImageResource(R.drawable.miui_progress);
        webView = findViewById(R.id.webview);
        // Themed background for the WebView, shown wherever the page has not yet painted.
        webView.setBackgroundColor(getResources()
                .getColor(NightModeManager.getInstance().isNightMode() ?
                        miui.globalbrowser.common_business.R.color.common_business_bg_night
                        : miui.globalbrowser.common_business.R.color.common_business_white));
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new LoginWebViewClient(this));
        webView.setWebChromeClient(new LoginChromeClient(this));
        // Starts the flow. From here on, the two clients drive the rest.
        webView.loadUrl(ApiUrls.youtubeUrl + "/signin");

        rootView = findViewById(R.id.ll_root);
        // onLayoutChanged reads rootView, so rootView is assigned just before this registration.
        // applyTheme likewise needs rootView and backButton.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this::onLayoutChanged);
        applyTheme();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read before the base onCreate so the fields are set before initViews starts
        // loading.
        signinWay = getIntent().getStringExtra("signin_way");
        channelId = getIntent().getStringExtra("channel_id");
        super.onCreate(savedInstanceState);
        initViews();
    }

    protected void onDestroy() {
        super.onDestroy();
        disposables.clear();
        // Same teardown as the account screen: detach the WebView, stop and blank it, clear its
        // history, then destroy it and drop the field.
        if (this.webView != null) {
            ViewParent parent = this.webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(this.webView);
            }

            this.webView.stopLoading();
            this.webView.loadDataWithBaseURL(null, "", "text/html",
                    "utf-8", null);
            this.webView.clearHistory();
            this.webView.removeAllViews();
            this.webView.destroy();
            this.webView = null;
        }

        if (this.progressView != null) {
            this.progressView.release();
        }
    }

    protected void onPause() {
        super.onPause();
        // pauseTimers is process-wide, so it is paired with resumeTimers in onResume.
        webView.pauseTimers();
        webView.onPause();
    }

    protected void onResume() {
        super.onResume();
        webView.resumeTimers();
        webView.onResume();
    }
}
