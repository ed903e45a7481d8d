/*
 * Builds the header shown above a video: title, description, like, dislike and share buttons, and
 * an uploader row with avatar and subscribe control. initView inflates the layout, wires every
 * button to onClick and hides the subscribe controls until bindVideoInfo enables them. bind fills
 * the text from a ContentItem and tints the like icons from its like type, and bindVideoInfo fills
 * the uploader row. Clicks toggle the item's like type and broadcast it, or pass the subscribe
 * request to the handler given through setWebActionHandler. The shown subscribe label changes only
 * when setSubscribed is called.
 */
package miui.globalbrowser.news.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.news.ColorMatrices;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.data.ContentItem;
import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.webconverter.model.SubscribeInfo;
import miui.globalbrowser.news.webconverter.model.YoutubeSubscriber;

public class YoutubeDetailHeaderView extends FrameLayout implements View.OnClickListener {
    protected TextView titleView;
    protected TextView descView;
    protected TextView uploaderNameView;
    protected TextView uploaderDescView;
    protected TextView subscribeTextView;
    protected ImageView likeView;
    protected ImageView dislikeView;
    protected ImageView downloadView;
    protected ImageView shareView;
    protected ImageView subscribeIconView;
    protected ImageView avatarView;
    private View uploaderInfoView;
    /**
     * When true, setUsedInDetail hides the uploader row, and the like and dislike icons use the
     * activity colors whatever the night mode.
     */
    private boolean usedInDetail;
    /**
     * Starts false in initView and changes only through setSubscribed; onClick sends its negation
     * to the handler.
     */
    private boolean subscribed;
    /**
     * Item last passed to bind; while it is null, onClick ignores every click and applyNightMode
     * skips the like icons.
     */
    private ContentItem feedItem;
    private SubscribeInfo videoInfo;
    /**
     * First non-empty icon URL seen by bindVideoInfo; once it is set, later calls do not reload
     * the avatar.
     */
    private String avatarUrl;
    private AvatarClickListener avatarClickListener;
    /**
     * A subscribe click needs both this handler and webView; release clears both.
     */
    private YoutubeSubscriber webActionHandler;
    private WebView webView;
    private String channelId;
    private String fromSource;
    private String enterWay;

    /**
     * Resolves a color resource id to a color value, taking the night id when nightMode is true.
     */
    private int pickColor(boolean nightMode, int dayColor, int nightColor) {
        return getResources().getColor(nightMode ? nightColor : dayColor);
    }

    private void initView(Context context) {
        // The layout is inflated straight into this FrameLayout, so the findViewById lookups below
        // search this view's own children.
        inflate(context, R.layout.layout_youtube_detail_in_flow_header, this);
        titleView = findViewById(R.id.tv_title);
        descView = findViewById(R.id.tv_desc);
        likeView = findViewById(R.id.iv_like);
        likeView.setOnClickListener(this);
        dislikeView = findViewById(R.id.iv_dislike);
        dislikeView.setOnClickListener(this);
        downloadView = findViewById(R.id.iv_download);
        downloadView.setOnClickListener(this);
        // The download button stays hidden, and its branch in onClick does nothing.
        downloadView.setVisibility(GONE);
        shareView = findViewById(R.id.iv_share);
        shareView.setOnClickListener(this);
        uploaderNameView = findViewById(R.id.tv_uploader_name);
        uploaderDescView = findViewById(R.id.tv_uploader_desc);
        subscribeIconView = findViewById(R.id.iv_subscribe);
        subscribeTextView = findViewById(R.id.tv_subscribe);
        subscribeTextView.setOnClickListener(this);
        subscribeIconView.setOnClickListener(this);
        uploaderInfoView = findViewById(R.id.uploader_info);
        avatarView = findViewById(R.id.iv_uploader_avatar);
        avatarView.setOnClickListener(this);
        uploaderDescView.setOnClickListener(this);
        uploaderNameView.setOnClickListener(this);
        subscribed = false;
        // With subscribed false, this disables the avatar and hides the subscribe text, the
        // subscribe icon and the uploader description until bindVideoInfo enables them.
        setSubscribeEnable(subscribed);
    }

    /**
     * The event name depends on whether channelId is a video channel, and the page parameter is
     * fromSource, which is null until setFromSource is called.
     */
    private void trackSubscribeClick() {
        Map<String, String> payload = new HashMap<>();
        payload.put("page", fromSource);
        String eventName;
        if (ChannelInfo.isVideoChannel(channelId)){
            eventName = "video_subscription_add_click";
        }else{
            eventName = "subscription_add_click";
        }
        Analytics.trackWithParams(eventName, payload);
    }

    /**
     * color is a color resource id and is resolved here; an icon without a drawable is left as it
     * is.
     */
    private void tintIcon(ImageView icon, int color) {
        Drawable drawable = icon.getDrawable();
        if(drawable== null) {
            return;
        }
        // Tint a copy so that the shared drawable state is left untouched.
        Drawable.ConstantState constantState = drawable.getConstantState();
        if(constantState != null) {
            drawable = constantState.newDrawable();
        }
        // Wrapping and mutating the copy makes the tint apply to this icon alone.
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(
                drawable, ContextCompat.getColor(getContext(), color));
        icon.setImageDrawable(drawable);
    }

    /**
     * Retints without broadcasting; bind uses this so that showing an item does not announce a
     * change.
     */
    private void updateLikeState(int likeType) {
        updateLikeStateAndNotify(likeType, false);
    }

    private void updateLikeStateAndNotify(int likeType, boolean notify) {
        boolean nightMode = NightModeManager.getInstance().isNightMode();
        applyIconColors(nightMode, likeType);

        // A broadcast goes out only when one is asked for and an item is bound; it carries result
        // code 4 and a bundle with the item's URL and like type.
        if(notify && feedItem != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
            Intent intent = new Intent("browser.action.newsfeed.update");
            intent.putExtra("browser.extra.newsfeed.result.code", 4);
            Bundle b=new Bundle();
            b.putString("browser.extra.newsfeed.result.bundle_url", feedItem.getUrl());
            // The like type is read from feedItem, not from the parameter; onClick passes
            // feedItem's own value, so the two agree.
            b.putInt("browser.extra.newsfeed.result.bundle_liketype", feedItem.getLikeType());
            intent.putExtra("browser.extra.newsfeed.result.bundle", b);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Like type 1 selects the like icon and 2 selects the dislike icon; any other value, such as
     * 0, leaves both normal. For example, 2 tints like normal and dislike selected.
     */
    private void applyIconColors(boolean nightMode, int likeType) {
        int likeIconColor = pickPressedColor(nightMode, likeType == 1);
        tintIcon(likeView, likeIconColor);
        int dislikeIconColor = pickPressedColor(nightMode, likeType == 2);
        tintIcon(dislikeView, dislikeIconColor);
    }

    /**
     * Returns a color resource id; usedInDetail is checked first, so it overrides night mode.
     */
    private int pickPressedColor(boolean nightMode, boolean selected) {
        if (usedInDetail) {
            return selected ? R.color.youtube_detail_activity_icon_selected : R.color.text_color_white_60alpha;
        }
        if (nightMode) {
            return selected ? R.color.youtube_detail_icon_selected_night : R.color.youtube_detail_icon_normal_night;
        }
        return selected ? R.color.youtube_detail_icon_selected : R.color.youtube_detail_icon_normal;
    }

    private void setSubscribeEnable(boolean enable) {
        avatarView.setEnabled(enable);
        // The uploader description is shown only when the row is enabled and already holds text,
        // so an empty subhead stays hidden.
        boolean showUploadDesc = enable && !TextUtils.isEmpty(uploaderDescView.getText().toString());
        uploaderDescView.setVisibility(showUploadDesc ? VISIBLE : GONE);
        subscribeTextView.setVisibility(enable ? VISIBLE : GONE);
        subscribeIconView.setVisibility(enable ? VISIBLE : GONE);
    }

    /**
     * A null item is ignored and the previous item stays bound; an empty title or description
     * hides its view.
     */
    public void bind(ContentItem item) {
        if(item == null) {
            return;
        }
        feedItem = item;

        if (TextUtils.isEmpty((item).getTitle())) {
            titleView.setVisibility(GONE);
        }else {
            titleView.setVisibility(VISIBLE);
            titleView.setText((item).getTitle());
        }
        if (TextUtils.isEmpty((item).getDesc())){
            descView.setVisibility(GONE);
        }else{
            descView.setVisibility(VISIBLE);
            descView.setText((item).getDesc());
        }
        updateLikeState(feedItem.getLikeType());
    }

    public boolean isSubscribed() { return subscribed; }

    public void release() {
        if(avatarClickListener != null) {
            avatarClickListener = null;
        }
        webView = null;
        webActionHandler = null;
    }

    public void setWebActionHandler(YoutubeSubscriber subscriber, WebView webView) {
        webActionHandler = subscriber;
        this.webView = webView;
    }

    /**
     * Recolors text, background and dividers for the mode, and darkens the avatar with a
     * color-matrix filter at night. The like icons are retinted only if an item is bound.
     */
    protected void applyNightMode(boolean nightMode) {
        setBackgroundColor(pickColor(nightMode, R.color.news_flow_background, R.color.news_flow_background_night));
        titleView.setTextColor(pickColor(nightMode, R.color.youtube_detail_header_title, R.color.youtube_detail_header_title_night));
        uploaderNameView.setTextColor(pickColor(nightMode, R.color.youtube_detail_header_title, R.color.youtube_detail_header_title_night));
        descView.setTextColor(pickColor(nightMode, R.color.youtube_detail_header_desc, R.color.youtube_detail_header_desc_night));
        uploaderDescView.setTextColor(pickColor(nightMode, R.color.youtube_detail_header_desc, R.color.youtube_detail_header_desc_night));
        avatarView.setColorFilter(nightMode? new ColorMatrixColorFilter(new ColorMatrix(ColorMatrices.DARKEN_MATRIX)) : null);
        subscribeTextView.setAlpha(nightMode ? 0.7f : 1.0f);
        subscribeIconView.setAlpha(nightMode ? 0.5f : 1.0f);
        ((TextView)findViewById(R.id.tv_up_next)).setTextColor(pickColor(nightMode, R.color.youtube_detail_header_title, R.color.youtube_detail_header_title_night));
        findViewById(R.id.top_divider).setBackgroundColor(pickColor(nightMode, R.color.web_feed_item_divider, R.color.web_feed_extra_text_color_night));
        findViewById(R.id.divider).setBackgroundColor(pickColor(nightMode, R.color.web_feed_item_divider, R.color.web_feed_extra_text_color_night));

        if(feedItem != null) {
            applyIconColors(nightMode, feedItem.getLikeType());
        }

        // Share and download both get the normal icon color, whatever usedInDetail is. They are
        // tinted on their current drawables directly, not on a copy as tintIcon does.
        int downloadIconNormalColor = nightMode ? R.color.youtube_detail_icon_normal_night : R.color.youtube_detail_icon_normal;
        DrawableCompat.setTint(
                downloadView.getDrawable(), ContextCompat.getColor(getContext(), downloadIconNormalColor));
        DrawableCompat.setTint(
                shareView.getDrawable(), ContextCompat.getColor(getContext(), downloadIconNormalColor));
    }

    /**
     * info must not be null. The avatar loads only once, so later calls with a different icon
     * keep the first image.
     */
    public void bindVideoInfo(SubscribeInfo info) {
        videoInfo = info;
        if(TextUtils.isEmpty(avatarUrl) && !TextUtils.isEmpty(info.getIcon())) {
            avatarUrl = info.getIcon();
            ImageLoader.load(avatarUrl, avatarView, R.drawable.slide_video_avatar, R.drawable.slide_video_avatar);
        }
        uploaderNameView.setText((videoInfo).getName());
        String uploaderInfo = (videoInfo).getSubhead();
        uploaderDescView.setText(uploaderInfo);
        uploaderDescView.setVisibility(TextUtils.isEmpty(uploaderInfo) ? GONE : VISIBLE);
        // Enabling the row runs the description check again, on the subhead text set just above.
        setSubscribeEnable(true);
        // The info's own subscribed state decides the label and icon shown.
        setSubscribed(videoInfo.isSubscribed());
    }

    /**
     * Besides the label, text color and icon, this writes the state back to videoInfo, so later
     * avatar clicks pass the current state on.
     */
    public void setSubscribed(boolean subscribe) {
        subscribed = subscribe;
        subscribeTextView.setText(getResources().getString(subscribe? R.string.ytb_subscribed : R.string.ytb_subscribe));
        subscribeTextView.setTextColor(getResources().getColor(subscribe ? R.color.youtube_author_videos_subscribers_text_color : R.color.youtube_detail_subscribe_text_color));
        subscribeIconView.setImageResource(subscribe ? R.drawable.ic_ytb_subscribed :  R.drawable.ic_ytb_subscribe);
        if(videoInfo != null) {
            videoInfo.setSubscribed(subscribe);
        }
    }

    @Override
    public void onClick(View v) {
        // Every click is ignored until bind has given an item.
        if(feedItem == null) {
            return;
        } else if(v.getId() == R.id.iv_like) {
            // Tapping like toggles between 1 and 0, and from dislike it switches to 1. For
            // example, type 2 becomes 1, and the dislike icon goes back to normal.
            if(feedItem.getLikeType()==1) {
                feedItem.setLikeType(0);
            } else {
                feedItem.setLikeType(1);

            }
            updateLikeStateAndNotify(feedItem.getLikeType(), true);
            AppBaseDetailFragment.reportClick("like",feedItem, enterWay);

        } else if(v.getId() == R.id.iv_dislike) {
            // This mirrors the like branch: 2 toggles to 0, and any other type becomes 2.
            if(feedItem.getLikeType()==2) {
                feedItem.setLikeType(0);
            } else {
                feedItem.setLikeType(2);
            }
            updateLikeStateAndNotify(feedItem.getLikeType(), true);
            AppBaseDetailFragment.reportClick("dislike",feedItem, enterWay);
        } else if(v.getId() == R.id.iv_download) {
            // The download button is hidden; nothing to do.
        } else if(v.getId() == R.id.iv_share) {
            // Sharing needs an Activity context and an AppConfig service; without either, nothing
            // is shared or reported.
            if(getContext() instanceof Activity) {
                AppConfig appConfig = ServiceManager.getService(AppConfig.class);
                if (appConfig != null) {
                    appConfig.shareText((Activity) getContext(),"",  feedItem.getTitle(), feedItem.getUrl());
                    AppBaseDetailFragment.reportClick("share",feedItem, enterWay);
                }
            }
        } else if(v.getId() == R.id.tv_subscribe || v.getId() == R.id.iv_subscribe) {
            // The click is tracked even when no handler is set. The handler is asked for the
            // opposite of the current flag, and the flag itself is left unchanged here.
            trackSubscribeClick();
            if(webActionHandler != null && webView != null) {
                webActionHandler.changeSubscription(!subscribed, webView);
            }
        } else if(v.getId() == R.id.iv_uploader_avatar || v.getId() == R.id.tv_uploader_name || v.getId() == R.id.tv_uploader_desc) {
            // Avatar, name and description clicks all hand the current videoInfo to the listener;
            // before bindVideoInfo they do nothing.
            if(avatarClickListener != null && videoInfo != null) {
                avatarClickListener.onAvatarClick(videoInfo);
            }

        }
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setEnterWay(String way) {
        enterWay = way;
    }

    public void setFromSource(String from) {
        this.fromSource = from;
    }

    public void setOnAvatarClickListener(AvatarClickListener l) {
        avatarClickListener = l;
    }

    /**
     * Hides or shows the uploader row at once; the icon color rule changes only at the next tint,
     * from bind, a like click or applyNightMode.
     */
    protected void setUsedInDetail(boolean usedInDetail) {
        this.usedInDetail = usedInDetail;
        uploaderInfoView.setVisibility(usedInDetail ? GONE : VISIBLE);
    }

    public YoutubeDetailHeaderView(Context context) {
        this(context, null);
    }

    public YoutubeDetailHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so every instance inflates its layout and wires its
     * clicks during construction.
     */
    public YoutubeDetailHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public interface AvatarClickListener {
        void onAvatarClick(SubscribeInfo subscribeInfo);
    }
}
