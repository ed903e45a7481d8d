/*
 * Header for an author page that shows the avatar, banner, name, subscriber text and a subscribe
 * button with its icon. A subscribe click is first reported to the listener. If the listener says
 * more pages remain, the click is held with a spinner and pendingSubscribe set until
 * resumePendingSubscribe replays it. Otherwise the bridge is asked for the opposite of the current
 * state, and the owner later reports the outcome through setSubscribed. The subscribe controls
 * stay hidden until setSubscribeEnable(true), and that switch is one-way.
 */
package miui.globalbrowser.news.detail;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.news.ColorMatrices;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.webconverter.model.SubscribeInfo;
import miui.globalbrowser.news.webconverter.model.YoutubeSubscriber;

public class YtbAuthorVideosHeaderView extends RelativeLayout implements View.OnClickListener {
    private String avatarUrl;
    private String bannerUrl;

    private ImageView avatarView;
    private ImageView bannerView;
    private ImageView subscribeIcon;
    private TextView titleView;
    private TextView subscribersView;
    private TextView subscribeButton;
    private ProgressBar progressBar;

    private YoutubeSubscriber bridge;
    private PersonalOpListener listener;
    private WebView webView;
    private SubscribeInfo authorInfo;
    private boolean subscribed;
    private boolean pendingSubscribe;
    /**
     * Starts false; once set true by setSubscribeEnable it never goes back.
     */
    boolean subscribeEnabled = false;

    public interface PersonalOpListener {
        void reportOp(String op);

        boolean hasMore();
    }

    public YtbAuthorVideosHeaderView(Context context) {
        this(context, null);
    }

    public YtbAuthorVideosHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YtbAuthorVideosHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.ytb_author_videos_head_view, this);
        bannerView = findViewById(R.id.iv_header_banner);
        avatarView = findViewById(R.id.iv_avatar);
        titleView = findViewById(R.id.tv_title);
        subscribersView = findViewById(R.id.tv_subscribers);
        subscribeIcon = findViewById(R.id.iv_subscribe);
        subscribeButton = findViewById(R.id.tv_subscribe);
        progressBar = findViewById(R.id.iv_progress);
        subscribeButton.setOnClickListener(this);
        subscribeIcon.setOnClickListener(this);
        subscribed = false;
        setSubscribeEnable(subscribeEnabled);
    }

    /**
     * With listener, web view and bridge cleared, later clicks on the subscribe controls do
     * nothing.
     */
    public void release() {
        listener = null;
        webView = null;
        bridge = null;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Replays the held click through onClick, so the click is reported again and, if hasMore is
     * still true, held again.
     */
    public void resumePendingSubscribe() {
        if (pendingSubscribe) {
            pendingSubscribe = false;
            subscribeButton.performClick();
        }
    }

    public void setBridge(YoutubeSubscriber webBridge, WebView webView) {
        bridge = webBridge;
        this.webView = webView;
    }

    /**
     * Night mode darkens both images with the same color matrix, fades the subscribe controls and
     * subscriber text, and switches the title color; day mode restores each one.
     */
    public void applyNightMode(boolean nightMode) {
        // 头像, Banner蒙层
        avatarView.setColorFilter(nightMode ?
                new ColorMatrixColorFilter(new ColorMatrix(ColorMatrices.DARKEN_MATRIX)) : null);
        bannerView.setColorFilter(nightMode ?
                new ColorMatrixColorFilter(new ColorMatrix(ColorMatrices.DARKEN_MATRIX)) : null);
        // 订阅按钮
        subscribeIcon.setAlpha(nightMode ? 0.5f : 1f);
        subscribeButton.setAlpha(nightMode ? 0.7f : 1f);
        // 作者信息
        titleView.setTextColor(getResources().getColor(nightMode ?
                R.color.youtube_detail_header_title_night : R.color.youtube_detail_header_title));
        subscribersView.setAlpha(nightMode ? 0.7f : 1f);
    }

    /**
     * The avatar comes from getIcon and the banner from getHeaderImg. Each image loads only the
     * first time a non-empty value arrives, and later binds keep it. The title, subscriber text
     * and subscribe state refresh on every bind.
     */
    public void bindAuthor(SubscribeInfo info) {
        authorInfo = info;
        if (TextUtils.isEmpty(avatarUrl) && !TextUtils.isEmpty(authorInfo.getIcon())) {
            avatarUrl = authorInfo.getIcon();
            ImageLoader.load(avatarUrl, avatarView, R.drawable.slide_video_avatar, R.drawable.slide_video_avatar);
        }
        if (TextUtils.isEmpty(bannerUrl) && !TextUtils.isEmpty(authorInfo.getHeaderImg())) {
            bannerUrl = authorInfo.getHeaderImg();
            ImageLoader.load(bannerUrl, bannerView, -1, -1);
        }
        titleView.setText(authorInfo.getName());
        subscribersView.setText(authorInfo.getSubhead());
        setSubscribed(authorInfo.isSubscribed());
    }

    /**
     * Only a true value hides the spinner; after false the owner must hide it. The value is also
     * written into the bound SubscribeInfo, and the subscriber text shows only while controls are
     * enabled and not subscribed.
     */
    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
        if (subscribed) {
            setProgressBarShow(false);
        }
        subscribeButton.setText(getResources().getString(subscribed ?
                R.string.ytb_subscribed : R.string.ytb_subscribe));
        subscribeButton.setTextColor(getResources().getColor(subscribed ?
                R.color.youtube_author_videos_subscribers_text_color : R.color.youtube_detail_subscribe_text_color));
        subscribeIcon.setImageResource(subscribed ? R.drawable.ic_ytb_subscribed : R.drawable.ic_ytb_subscribe);
        if (authorInfo != null) {
            authorInfo.setSubscribed(subscribed);
        }
        subscribersView.setVisibility(subscribeEnabled && !subscribed ? VISIBLE : GONE);
    }

    /**
     * Both the text button and the icon send the same request.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_subscribe || id == R.id.iv_subscribe) {
            if (listener != null) {
                listener.reportOp("click_subscription");
                // More pages are still loading, so the request is held with a spinner until the
                // owner calls resumePendingSubscribe.
                if (listener.hasMore()) {
                    setProgressBarShow(true);
                    pendingSubscribe = true;
                    return;
                }
            }
            // The shown state does not change here; it changes only when the result comes back
            // through setSubscribed.
            if (bridge != null && webView != null) {
                bridge.changeSubscription(!subscribed, webView);
            }
        }
    }

    public void setOnPersonalOpListener(PersonalOpListener listener) {
        this.listener = listener;
    }

    /**
     * The icon becomes INVISIBLE rather than GONE, so it keeps its space while the spinner shows.
     */
    public void setProgressBarShow(boolean showState) {
        progressBar.setVisibility(showState ? VISIBLE : GONE);
        subscribeIcon.setVisibility(showState ? INVISIBLE : VISIBLE);
    }

    /**
     * One-way: once enabled, any later call, including false, returns at once. Example: initView
     * calls it with false, which hides the controls; a later true shows them; a false after that
     * is ignored.
     */
    public void setSubscribeEnable(boolean b) {
        if (subscribeEnabled) {
            return;
        }
        subscribeEnabled = b;
        avatarView.setEnabled(b);
        subscribeIcon.setVisibility(b ? VISIBLE : GONE);
        subscribeButton.setVisibility(b ? VISIBLE : GONE);
        subscribersView.setVisibility(subscribeEnabled && !subscribed ? VISIBLE : GONE);
    }
}
