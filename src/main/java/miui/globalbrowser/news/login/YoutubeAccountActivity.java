/*
 * Shows the signed-in YouTube account screen. It fills in the name and avatar cached in KvPrefs,
 * themes each view for day or night mode, and loads the Google personal-info page in a hidden
 * WebView. Each time a page finishes loading, a configured script pulls out the account name,
 * which is stored and shown if it changed. Tapping logout sets mLoggingOut and loads the YouTube
 * logout URL. When a YouTube or Google logout page then finishes, the SID cookie check either
 * reports sign-out and closes the screen or restores the button with a failure toast.
 */
package miui.globalbrowser.news.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.retrofit.error.EmptyException;
import miui.globalbrowser.common.util.NotchUtils;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common.util.StatusBarUtils;
import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.enhancewebview.RenderProcessWebViewClient;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.ui.BasePermissionActivity;
import miui.globalbrowser.news.ColorMatrices;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.utils.ChannelIdParser;
import miui.globalbrowser.news.webconverter.ConverterManager;
import miui.globalbrowser.news.webconverter.youtubelist.YoutubeListConfig;

public class YoutubeAccountActivity extends BasePermissionActivity implements View.OnClickListener {

    private WebView mWebView;
    private TextView mNameView;
    private TextView mLogoutView;
    private ProgressBar mProgressBar;
    /**
     * True from a logout tap until a matching page finishes. It blocks repeat taps and switches
     * onPageFinished from fetching the name to checking the logout.
     */
    private boolean mLoggingOut;
    /**
     * Intent extras read in onCreate and used only for the sign-out analytics event; either is
     * null if the caller left it out.
     */
    private String mSigninWay;
    private String mChannelId;

    /**
     * Holds the config lookups started by fetchAccountName so that onDestroy can drop any still
     * pending.
     */
    private io.reactivex.disposables.CompositeDisposable mDisposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Returns null when not enabled, which clears any filter on the avatar. In night mode it
     * returns a filter built from ColorMatrices.DARKEN_MATRIX.
     */
    private ColorFilter createNightColorFilter(final boolean enable) {
        ColorFilter colorFilter = null;
        if (enable) {
            float[] darkenColorMatrix = ColorMatrices.DARKEN_MATRIX;
            final ColorMatrix cm = new ColorMatrix(darkenColorMatrix);
            colorFilter = new ColorMatrixColorFilter(cm);
        }
        return colorFilter;
    }

    private void loadAccountPage() {
        mWebView = findViewById(R.id.webview);
        // Nothing in this class makes the WebView visible again. The page only gives the name
        // script a place to run and carries the logout navigation.
        mWebView.setVisibility(View.INVISIBLE);

        mWebView.setWebViewClient(new RenderProcessWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // While logging out, a page that finishes at another URL, such as an intermediate
                // redirect, falls through to the name fetch instead.
                if (mLoggingOut && (url.startsWith(ApiUrls.youtubeUrl) || url.startsWith("https://accounts.google.com/Logout"))) {
                    // A remaining SID cookie means the session survived the logout navigation. For
                    // example, cookies "HSID=x; SID=y" take the failure branch, which clears
                    // mLoggingOut so the user can tap again.
                    if (!YoutubeSignInChecker.hasSidCookie()) {
                        reportSignOutEvent("sign_out", mSigninWay, mChannelId);
                        mLoggingOut = false;
                        finish();
                    } else {
                        mLoggingOut = false;
                        mProgressBar.setVisibility(View.GONE);
                        mLogoutView.setVisibility(View.VISIBLE);
                        SafeToast.makeText(view.getContext(), R.string.ytb_logout_fail, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    fetchAccountName(view, url);
                }
            }
        });

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        // Loading this page starts the chain, because its onPageFinished triggers the first name
        // fetch.
        mWebView.loadUrl("https://myaccount.google.com/personal-info");
    }

    private void fetchAccountName(WebView view, String url) {
        // The config lookup runs on the io scheduler and the script runs on the main thread, as
        // WebView calls need. A missing config or an empty getNameJs emits an error that the empty
        // handler swallows, so the cached name stays in place.
        io.reactivex.disposables.Disposable disposable = Observable.create(emitter -> {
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
                    String jsStr = ((YoutubeListConfig) obj).getNameJs;
                    WebViewUtils.evaluateJavascript(view, jsStr, result -> {
                        if (!TextUtils.isEmpty(result)) {
                            String accountName = ChannelIdParser.parse(result);
                            // Rejects empty results, the literal string "null" and a name equal to
                            // the one already shown, so storage is written only when the name
                            // actually changes.
                            if (!TextUtils.isEmpty(accountName)
                                    && !TextUtils.equals(accountName, "null")
                                    && !TextUtils.equals(mNameView.getText(), accountName)) {
                                KvPrefs.setYoutubeAccountName(accountName);
                                mNameView.setText(accountName);
                            }
                        }
                    });
                }, error -> {
                });
        mDisposables.add(disposable);
    }

    private void logout() {
        // Ignores taps while a logout is already under way.
        if (mLoggingOut) {
            return;
        }
        // The spinner replaces the label until onPageFinished either finishes the activity or
        // restores the label.
        mProgressBar.setVisibility(View.VISIBLE);
        mLogoutView.setVisibility(View.GONE);
        mLoggingOut = true;
        mWebView.loadUrl(ApiUrls.youtubeUrl + "/logout");
    }

    public static void reportSignOutEvent(final String op, String signinWay, String channelId) {
        // Nothing is sent when op or signinWay is empty, for example when the screen was started
        // without a signin_way extra. Video channels use "video_google_count_signin" and all
        // others "google_count_signin". Sign-out shares these event names with sign-in and differs
        // only by the op value.
        if (!(TextUtils.isEmpty(op) || TextUtils.isEmpty(signinWay))) {
            final Map<String, String> extras = new HashMap<>();
            extras.put("op", op);
            extras.put("signin_way", signinWay);
            boolean isVideoTab = ChannelInfo.isVideoChannel(channelId);
            Analytics.trackWithParams(isVideoTab ? "video_google_count_signin" : "google_count_signin", extras);
        }
    }

    public static void start(Context context, String siginWay, String channelId) {
        // A null context is ignored. Starting an activity from outside an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, hence the flag.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, YoutubeAccountActivity.class);
        intent.putExtra("signin_way", siginWay);
        intent.putExtra("channel_id", channelId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_youtube_account;
    }

    protected void initViews() {
        boolean isNightMode = NightModeManager.getInstance().isNightMode();
        Resources resources = getResources();
        StatusBarUtils.setLightStatusBar(this, !isNightMode);

        findViewById(R.id.rl_root).setBackgroundColor(resources.getColor(isNightMode ? R.color.video_recommend_background_night : R.color.video_recommend_background));
        ImageView backBtn = findViewById(R.id.back_btn);
        View llNav = findViewById(R.id.ll_nav);
        backBtn.setOnClickListener(this);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) llNav.getLayoutParams();
        // Moves the navigation bar's margins so it clears a display notch.
        NotchUtils.adjustForNotch(this, mlp);
        backBtn.setImageResource(isNightMode ? R.drawable.ic_ytb_account_back_night : R.drawable.ic_ytb_account_back);
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setTextColor(resources.getColor(isNightMode ? R.color.ytb_account_title_color_night : R.color.ytb_account_title_color));
        View divider = findViewById(R.id.divider);
        divider.setBackgroundColor(resources.getColor(isNightMode ? R.color.ytb_account_divider_color_night : R.color.ytb_account_divider_color));
        ImageView avatarView = findViewById(R.id.iv_avatar);
        mNameView = findViewById(R.id.tv_name);
        String avatar = KvPrefs.getYoutubeAccountAvatar();
        if (!TextUtils.isEmpty(avatar)) {
            // With no cached avatar URL, the layout's own image stays. Otherwise the drawable for
            // the current theme is passed to ImageLoader along with the URL.
            ImageLoader.load(avatar, avatarView, isNightMode ? R.drawable.ic_ytb_avatar_night : R.drawable.ic_ytb_avatar, -1);
        }
		// Applied whether or not an avatar URL was cached, so the layout's default image is
		// darkened at night too.
		avatarView.setColorFilter(createNightColorFilter(isNightMode));
        String name = KvPrefs.getYoutubeAccountName();
        if (!TextUtils.isEmpty(name)) {
            mNameView.setText(name);
        }
        mNameView.setTextColor(resources.getColor(isNightMode ? R.color.ytb_account_name_color_night : R.color.ytb_account_name_color));
        View mLogoutLayout = findViewById(R.id.rl_logout);
        mLogoutLayout.setOnClickListener(this);
        mLogoutLayout.setBackgroundResource(isNightMode ? R.drawable.bg_ytb_account_logout_btn_night : R.drawable.bg_ytb_account_logout_btn);
        mLogoutView = findViewById(R.id.tv_logout);
        mLogoutView.setTextColor(resources.getColor(isNightMode ? R.color.ytb_account_logout_btn_color_night : R.color.ytb_account_logout_btn_color));
        mProgressBar = findViewById(R.id.pb);
        // Runs last because the WebView callbacks it installs use mNameView, mLogoutView and
        // mProgressBar, which must already be assigned.
        loadAccountPage();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.rl_logout) {
            logout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read into fields before the base onCreate and initViews run.
        mSigninWay = getIntent().getStringExtra("signin_way");
        mChannelId = getIntent().getStringExtra("channel_id");
        super.onCreate(savedInstanceState);
        initViews();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Clearing first stops queued config results from reaching a WebView that is about to be
        // destroyed.
        mDisposables.clear();
        if (this.mWebView != null) {
            // The WebView is detached from its parent, stopped and blanked before destroy, and the
            // field is then nulled.
            ViewParent parent = this.mWebView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(this.mWebView);
            }

            this.mWebView.stopLoading();
            this.mWebView.loadDataWithBaseURL(null, "", "text/html",
                    "utf-8", null);
            this.mWebView.clearHistory();
            this.mWebView.removeAllViews();
            this.mWebView.destroy();
            this.mWebView = null;
        }

        if (this.mProgressBar != null) {
            this.mProgressBar.clearAnimation();
            this.mProgressBar = null;
        }
    }

    protected void onPause() {
        super.onPause();
        // pauseTimers affects every WebView in the process, so it is paired with resumeTimers in
        // onResume.
        mWebView.pauseTimers();
        mWebView.onPause();
    }

    protected void onResume() {
        super.onResume();
        mWebView.resumeTimers();
        mWebView.onResume();
    }
}
