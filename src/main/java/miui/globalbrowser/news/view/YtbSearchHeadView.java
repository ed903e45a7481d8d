/*
 * Header bar over a video list, inflated from a layout: a logo, a search box and an account
 * button. Taps on the box and the button go to the OnYtbSearchListener; the button's tap carries
 * the sign-in state read at tap time. updateLoginState picks the account image from the sign-in
 * cookie check and the saved avatar, using the night-mode flag for the fallback icon.
 * onNightModeChanged restyles the bar and reruns updateLoginState. collapse and expand only switch
 * visibility, and destroy drops the listener.
 */
package miui.globalbrowser.news.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.news.R;
import miui.globalbrowser.news.login.YoutubeSignInChecker;

/**
 * The bar above a video list: the site's logo, a search box that opens the search page and the
 * account button, showing the signed-in user's avatar. It can collapse out of sight while the
 * list scrolls.
 */
public class YtbSearchHeadView extends FrameLayout {
    private final ImageView logoView;
    private final TextView searchBox;
    private final ImageView accountButton;
    private OnYtbSearchListener listener;
    /**
     * False until onNightModeChanged is called; updateLoginState reads it to choose the fallback
     * avatar.
     */
    private boolean nightMode;

    public YtbSearchHeadView(Context context) {
        this(context, null);
    }

    public YtbSearchHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.ytb_search_head_view, this, true);
        logoView = findViewById(R.id.ytb_search_head_logo);
        searchBox = findViewById(R.id.ytb_search_head_box);
        accountButton = findViewById(R.id.ytb_search_head_account);
        // Taps do nothing while no listener is set, including after destroy.
        searchBox.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSearchClick();
            }
        });
        accountButton.setOnClickListener(v -> {
            if (listener != null) {
                // Sign-in is checked when tapped, not taken from the last updateLoginState.
                listener.onLoginClick(YoutubeSignInChecker.hasSidCookie());
            }
        });
        // Runs before any night-mode call, so the day fallback avatar is used at first.
        updateLoginState();
    }

    public void setOnYtbSearchListener(OnYtbSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Loads the channel's logo; without one the default logo stays.
     */
    public void setLogo(String logo) {
        // An empty or null logo changes nothing, so a logo loaded earlier also stays.
        if (!TextUtils.isEmpty(logo)) {
            ImageLoader.load(logo, logoView, R.drawable.ic_ytm_search_input_logo, R.drawable.ic_ytm_search_input_logo);
        }
    }

    public void collapse() {
        // GONE, so the list below takes the bar's space.
        setVisibility(View.GONE);
    }

    public void expand() {
        setVisibility(View.VISIBLE);
    }

    /**
     * Shows the signed-in user's avatar, or the plain account icon when nobody is signed in.
     */
    public void updateLoginState() {
        int defaultAvatar = nightMode ? R.drawable.ic_ytb_avatar_night : R.drawable.ic_ytb_avatar;
        String avatar = KvPrefs.getYoutubeAccountAvatar();
        // Both are needed: being signed in without a saved avatar, or having an avatar without the
        // cookie, shows the fallback icon.
        if (YoutubeSignInChecker.hasSidCookie() && !TextUtils.isEmpty(avatar)) {
            ImageLoader.load(avatar, accountButton, defaultAvatar, defaultAvatar);
        } else {
            accountButton.setImageResource(defaultAvatar);
        }
    }

    public void onNightModeChanged(boolean nightMode) {
        this.nightMode = nightMode;
        setBackgroundResource(nightMode ? R.color.news_flow_background_night : R.color.news_flow_background);
        searchBox.setBackgroundResource(nightMode ? R.drawable.ytm_search_input_bg_night : R.drawable.ytm_search_input_bg);
        searchBox.setTextColor(getResources().getColor(
                nightMode ? R.color.ytm_search_input_text_color_night : R.color.ytm_search_input_text_color));
        // Comes after the field is set, so the fallback avatar matches the new mode.
        updateLoginState();
    }

    public void destroy() {
        listener = null;
    }

    public interface OnYtbSearchListener {
        /**
         * The search box was tapped.
         */
        void onSearchClick();

        /**
         * The account button was tapped; signedIn tells whether a user is signed in.
         */
        void onLoginClick(boolean signedIn);
    }
}
