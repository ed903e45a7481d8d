/*
 * A strip of quick-search shortcuts that sends searches through SiteClickService and flips a
 * toggle through ToggleService, reporting each tap to analytics. After inflation it reads its
 * first clipboard keyword, toggle state and night mode. It then registers with ObserverManager for
 * four event types, so later changes update the search button, icon, colors and visibility;
 * unregisterListeners must be called to drop those registrations. It shows only while
 * setShown(true) holds and the mode event has reported false, and when shown it is moved so its
 * bottom sits at the bottom of the window's visible frame.
 */
package com.miui.org.chromium.chrome.browser;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.util.CompatUtils;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.provider.interfaces.ModeChangeEvent;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.provider.interfaces.SiteClickService;
import miui.globalbrowser.common_business.provider.interfaces.ToggleService;
import miui.globalbrowser.common_business.provider.interfaces.ToggleStateListener;
import miui.globalbrowser.common_business.transaction.Interface.IClipboardContentChanged;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

public class QuickInputView extends ConstraintLayout implements View.OnClickListener, NightModeListener, IClipboardContentChanged, ToggleStateListener, ModeChangeEvent {
    private Rect visibleRect;
    private ImageView toggleIcon;
    private String keyword;
    private View searchButton;
    private boolean nightMode = false;
    private boolean shown = false;
    /**
     * Starts true, so setShown(true) alone does not show the view until onModeChanged(false)
     * arrives.
     */
    private boolean suppressed = true;

    public QuickInputView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is inflated into this view before initViews, which looks up its children by id
     * and would find none otherwise.
     */
    public QuickInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        visibleRect = new Rect();
        inflate(context, 2131493179, this);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.web).setOnClickListener(this);
        findViewById(R.id.video).setOnClickListener(this);
        findViewById(R.id.music).setOnClickListener(this);
        toggleIcon = findViewById(R.id.toggle_icon);
        toggleIcon.setOnClickListener(this);
        searchButton = findViewById(R.id.seek_btn);
        searchButton.setOnClickListener(this);

        // Default keyword and state
        keyword = ClipboardMonitor.getInstance().getClipboardText();
        // A null or empty clipboard text leaves the search button dimmed and disabled.
        updateSearchButton();
        // The first icon comes from the stored preference, not from ToggleService.
        updateIcon(BrowserPreferences.getInstance().isToggleEnabled());

        // Night mode
        onNightModeChanged(ServiceManager.getService(AppConfig.class).isNightReadMode());
        // Registration follows the first reads, so each listener starts from current state and
        // then follows events.
        ObserverManager.register(NightModeListener.class, this);

        // Keyword
        ObserverManager.register(IClipboardContentChanged.class, this);

        // Toggle
        ObserverManager.register(ToggleStateListener.class, this);
        ObserverManager.register(ModeChangeEvent.class, this);
    }

    public void unregisterListeners() {
        ObserverManager.unregister(NightModeListener.class, this);
        ObserverManager.unregister(IClipboardContentChanged.class, this);
        ObserverManager.unregister(ToggleStateListener.class, this);
        ObserverManager.unregister(ModeChangeEvent.class, this);
    }

    public void setShown(boolean shown) {
        this.shown = shown;
        updateVisibility();
    }

    @Override
    public void onClipboardContentChanged(String keyword) {
        this.keyword = keyword;
        updateSearchButton();
    }

    @Override
    public void onModeChanged(boolean suppressed) {
        this.suppressed = suppressed;
        updateVisibility();
    }

    @Override
    public void onNightModeChanged(boolean nightMode) {
        this.nightMode = nightMode;
        setBackgroundColor(ContextCompat.getColor(getContext(), nightMode ? R.color.quick_input_view_dark : R.color.quick_input_view_light));
        // Only direct children are recolored: text views get text colors and button backgrounds,
        // image views get the icon color and the search-button background, and other child types
        // are left as they are.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (view instanceof AppCompatTextView) {
                ((AppCompatTextView) view).setTextColor(ContextCompat.getColor(getContext(), nightMode ? R.color.quick_input_text_dark : R.color.quick_input_text_light));
                view.setBackgroundResource(nightMode ? R.drawable.quick_input_button_bg_dark : R.drawable.quick_input_button_bg_light);
            } else if (view instanceof AppCompatImageView) {
                CompatUtils.setDrawableLayoutDirection(((AppCompatImageView) view).getDrawable(), ContextCompat.getColor(getContext(), nightMode ? R.color.quick_input_icon_dark : R.color.quick_input_icon_light));
                view.setBackgroundResource(nightMode ? R.drawable.quick_input_seek_btn_bg_dark : R.drawable.quick_input_seek_btn_bg_light);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Each button maps to a fixed analytics position: web 1, video 2, music 3, search button
        // 4, toggle 5.
        switch (v.getId()) {
            case R.id.video: {
                sendSearchResource(R.string.video);
                reportClick(2);
                break;
            }
            case R.id.music: {
                sendSearchResource(R.string.music);
                reportClick(3);
                break;
            }
            case R.id.web: {
                sendSearchResource(R.string.web);
                reportClick(1);
                break;
            }
            case R.id.seek_btn: {
                sendSearch(keyword);
                reportClick(4);
                break;
            }
            case R.id.toggle_icon: {
                toggleAndShowToast();
                reportClick(5);
                break;
            }
        }
    }

    /* Analytics methods */
    private void reportClick(int pos) {
        // The position is sent as a string, so a tap on the search button logs op=click and
        // position=4 under auxiliary_input.
        Map<String, String> params = new HashMap<>();
        params.put("op", "click");
        params.put("position", pos + "");
        Analytics.trackWithParams("auxiliary_input", params);
    }

    /* Auxiliary methods - begin */
    private void sendSearchResource(int resId) {
        // Searches for the button's localized label itself, for example the text of
        // R.string.video.
        sendSearch(getContext().getString(resId));
    }

    private void sendSearch(String keyword) {
        SiteClickService siteClickService = ServiceManager.getService(SiteClickService.class);
        // Without a registered SiteClickService the tap does nothing, though onClick still reports
        // the click.
        if (siteClickService == null) return;

        siteClickService.search(keyword);
    }

    private void updateSearchButton() {
        boolean hasKeyword = !TextUtils.isEmpty(keyword);
        // A disabled button ignores taps, so seek_btn can only search a non-empty keyword.
        searchButton.setAlpha(hasKeyword ? 1f : 0.5f);
        searchButton.setEnabled(hasKeyword);
    }

    private void updateIcon(boolean enabled) {
        toggleIcon.setImageResource(enabled ? R.drawable.quick_input_icon_enabled : R.drawable.quick_input_icon_disabled);
        // The tint follows the current nightMode field, so icon changes keep the active theme's
        // color.
        CompatUtils.setDrawableLayoutDirection(toggleIcon.getDrawable(), ContextCompat.getColor(getContext(),
                nightMode ? R.color.quick_input_icon_dark : R.color.quick_input_icon_light));
    }

    @Override
    public void onToggleStateChanged(boolean enabled) {
        updateIcon(enabled);
    }

    private void toggleAndShowToast() {
        ToggleService toggleService = ServiceManager.getService(ToggleService.class);
        if (toggleService == null) return;

        toggleService.toggle();

        // isEnabled is read after toggle, so the toast names the new state rather than the old
        // one.
        int messageRes = toggleService.isEnabled() ? R.string.front_view_open_on : R.string.front_view_open_off;
        SafeToast.makeText(getContext(), messageRes, Toast.LENGTH_SHORT).show();
    }

    private void updateVisibility() {
        // Both conditions must hold; either setShown(false) or onModeChanged(true) hides it with
        // GONE, and the show event is logged on every call that shows it, even if it was already
        // visible.
        boolean show = shown && !suppressed;
        if (show) {
            int height = getHeight();
            // Before its first layout getHeight returns 0, so the height is taken from a dimension
            // resource instead.
            if (height == 0) height = getContext().getResources().getDimensionPixelOffset(R.dimen.CA830);
            // Nor is its top known then (0): setY moves it from where its layout puts it, at its
            // parent's bottom.
            if (!isLaidOut()) setTop(((View) getParent()).getHeight() - height);
            // Places the bottom edge at the visible frame's bottom: with a visible bottom of 1500
            // and a height of 120, y becomes 1380.
            setY(getVisibleBottom() - height);
            Analytics.trackWithParam("auxiliary_input", "op", "show");
        }
        setVisibility(show ? VISIBLE : GONE);
    }

    private int getVisibleBottom() {
        // Reuses one Rect field instead of allocating a new one on every visibility update.
        getWindowVisibleDisplayFrame(visibleRect);
        return visibleRect.bottom;
    }
    /* Auxiliary methods - end */
}
