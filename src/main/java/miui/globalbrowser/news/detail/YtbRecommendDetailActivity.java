/*
 * Hosts either a video detail fragment or an author videos fragment in a single container, with
 * one YTMWebView and one YoutubeSubscriber shared by both. onCreate reads and checks the intent
 * extras, then initContent builds the web view, sizes the status bar, attaches the subscriber and
 * shows the first fragment. openVideo and openAuthor swap the fragment in place. Subscriber
 * callbacks are forwarded to the current detailView as state codes, and onResume tells it when the
 * sign-in cookie has changed.
 */
package miui.globalbrowser.news.detail;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.StatusBarUtils;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.data.ContentItem;
import miui.globalbrowser.news.login.YoutubeSignInChecker;
import miui.globalbrowser.news.webconverter.YTMWebView;
import miui.globalbrowser.news.webconverter.model.SubscribeInfo;
import miui.globalbrowser.news.webconverter.model.YoutubeSubscriber;
import miui.globalbrowser.ui.dialog.DialogHelper;
import miui.globalbrowser.common_business.ui.BaseActivity;

public class YtbRecommendDetailActivity extends BaseActivity implements YoutubeSubscriber.SubscriptionListener {
    private ContentItem mediaItem;
    private String fromSource;
    private boolean isVideo;
    private String baseUrl;
    private String channelId;
    private View statusBar;

    private YtbDetailView detailView;
    private SubscribeInfo authorInfo;
    private YTMWebView webView;
    private YoutubeSubscriber subscriber;
    /**
     * Read once when the activity is created; later night mode changes do not update it.
     */
    private boolean nightMode = NightModeManager.getInstance().isNightMode();
    private String searchLogo;
    /**
     * The sign-in state last seen, compared against the cookie in onResume.
     */
    private boolean loginState;

    /**
     * The shared web view, subscriber, channel and page source are handed over before the commit,
     * so the fragment has them when it builds its views. The fragment is replaced if the container
     * already holds one, and added otherwise.
     */
    private void showFragment(String from) {
        statusBar.setVisibility(View.VISIBLE);
        statusBar.setBackgroundColor(getResources().getColor(nightMode ? R.color.black : R.color.white));
        if (isVideo) {
            detailView = YtbVideoDetailFragment.newInstance(mediaItem, baseUrl, searchLogo, from);
            // A video shown in landscape hides the status bar strip.
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                statusBar.setVisibility(View.GONE);
            }
        } else {
            detailView = YtbAuthorVideosFragment.newInstance(authorInfo, baseUrl);
        }
        StatusBarUtils.setLightStatusBar(YtbRecommendDetailActivity.this, !nightMode);
        webView.setVisibility(View.VISIBLE);
        detailView.setWebView(webView);
        detailView.setSubscriber(subscriber);
        detailView.setChannelId(channelId);
        detailView.setPageSource(fromSource);
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            finish();
            return;
        }
        if (manager.findFragmentById(R.id.fl_ytb_container) != null) {
            manager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_NONE)
                    .replace(R.id.fl_ytb_container, (Fragment) detailView)
                    .commitAllowingStateLoss();
        } else {
            manager.beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_NONE)
                    .add(R.id.fl_ytb_container, (Fragment) detailView)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Does nothing if the web view already exists. Index 0 places it under the other children of
     * the root layout.
     */
    private void initWebView() {
        if (webView != null) {
            return;
        }
        webView = new YTMWebView(this);
        RelativeLayout rootView = findViewById(R.id.layout_root);
        rootView.addView(webView, 0, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The subscriber is ready, so any subscribe click the fragment held back is replayed.
     */
    @Override
    public void onReady() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        detailView.retryPendingSubscribe();
    }

    @Override
    public void onNeedLogin() {
        SubscribeDialog dialog = new SubscribeDialog(this);
        dialog.setChannelId(channelId);
        DialogHelper.show(dialog);
    }

    /**
     * Code 0 tells the fragment the author is now subscribed.
     */
    @Override
    public void onSubscribed() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        detailView.updateSubscribeState(0);
        SafeToast.makeText(AppInfo.getAppContext(), R.string.ytb_added_subscription, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUnsubscribed() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Code 1 tells the fragment the author is now unsubscribed.
        detailView.updateSubscribeState(1);
        SafeToast.makeText(AppInfo.getAppContext(), R.string.ytb_deleted_subscription, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only ERROR_NO_UPDATE reaches the fragment, as state 2, which flips the shown subscribe state
     * back.
     */
    @Override
    public void onError(int errorCode) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (errorCode == YoutubeSubscriber.ERROR_NO_UPDATE) {
            detailView.updateSubscribeState(2);
        }
    }

    /**
     * from is passed on as the video fragment's entry value, while the page source is always
     * "detailpage".
     */
    public void openVideo(ContentItem item, String from) {
        isVideo = true;
        mediaItem = item;
        fromSource = "detailpage";
        showFragment(from);
    }

    public void openAuthor(SubscribeInfo item) {
        authorInfo = item;
        isVideo = false;
        fromSource = "detailpage";
        showFragment(null);
    }

    /**
     * The web view must exist before attach, and subscriber before showFragment, because
     * showFragment hands both to the new fragment.
     */
    protected void initContent(String from) {
        setContentView(R.layout.activity_ytb_recommend_detail);
        initWebView();
        statusBar = findViewById(R.id.status_bar);
        ViewGroup.LayoutParams layoutParams = statusBar.getLayoutParams();
        layoutParams.height = StatusBarUtils.getStatusBarHeight(this);
        statusBar.setLayoutParams(layoutParams);
        subscriber = new YoutubeSubscriber();
        subscriber.setListener(this);
        subscriber.attach(baseUrl, webView);
        showFragment(from);
    }

    /**
     * The status bar strip is shown again on every change and hidden only for a video fragment in
     * landscape.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        statusBar.setVisibility(View.VISIBLE);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (detailView instanceof YtbVideoDetailFragment) {
                statusBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removing the platform's saved fragment state stops super.onCreate from recreating the old
     * fragment without the setters that showFragment calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // don't restore fragment state
            savedInstanceState.remove("android:fragments");
        }
        super.onCreate(savedInstanceState);
        mediaItem = getIntent().getParcelableExtra("media_key");
        isVideo = getIntent().getBooleanExtra("play_video", false);
        baseUrl = getIntent().getStringExtra("base_url");
        // Video mode needs a media item and author mode needs a link; the activity finishes
        // without either.
        if (isVideo && mediaItem == null) {
            finish();
            return;
        }
        loginState = YoutubeSignInChecker.hasSidCookie();
        if (!isVideo) {
            String link = getIntent().getStringExtra("link_url");
            String avatar = getIntent().getStringExtra("avatar_url");
            if (TextUtils.isEmpty(link)) {
                finish();
                return;
            }
            authorInfo = new SubscribeInfo();
            authorInfo.setLink(link);
            authorInfo.setIcon(avatar);
        }
        fromSource = getIntent().getStringExtra("from_source");
        // Opened from a push, the activity reports RESULT_OK to its caller.
        if (TextUtils.equals(fromSource, "from_push")) {
            setResult(RESULT_OK);
        }
        channelId = getIntent().getStringExtra("channel_id");
        searchLogo = getIntent().getStringExtra("search_logo");
        initContent(getIntent().getStringExtra("enter_way"));
    }

    /**
     * The web view is detached and emptied before it is destroyed. The subscriber is released
     * after super.onDestroy.
     */
    @Override
    public void onDestroy() {
        detailView = null;
        if (null != webView) {
            ViewParent viewParent = webView.getParent();
            if (null != viewParent) {
                ((ViewGroup) viewParent).removeView(webView);
            }
            webView.stopLoading();
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
        if (subscriber != null) {
            subscriber.release();
            subscriber = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On a mismatch the stored state is flipped to match the cookie, and the fragment reloads
        // if the user is now signed in.
        if (loginState != YoutubeSignInChecker.hasSidCookie() && detailView != null) {
            loginState = !loginState;
            detailView.onLoginStateChanged();
        }
    }
}
