/*
 * Renders one omnibox suggestion row and turns taps on its parts into page opens, app launches or
 * installs, query history and analytics. bind fills the title, subtitle, icon and the optional
 * trailing widgets from a SuggestItem, and stores the item as the tag on the clickable children.
 * onMeasure and onLayout then place the icon and text from the start edge and the action, key-in
 * and auxiliary widgets from the end edge, mirrored for right-to-left. Every click that reaches
 * onClick goes through ClickDispatcher, which posts one run on the UI handler and routes by the
 * clicked view. For items whose extra equals a fixed marker, a touch-down records a screen
 * position and a long press shows a floating tooltip through WindowManager; the tooltip is removed
 * on tap, list scroll, configuration change or detach.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.org.chromium.chrome.R;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.search.SearchEngineChecker;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common.util.LocaleUtils;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.analytics.AnalyticsConfig;

/**
 * Serves as the listener for the row itself and for its child widgets, so ClickDispatcher tells
 * the sources apart by view identity.
 */
public class SuggestionViewItem extends SuggestionView implements View.OnClickListener,
        View.OnTouchListener, View.OnLongClickListener {

    protected TextView subtitleView;
    protected FrameLayout actionContainer;
    protected Button actionButton;
    protected ImageView keyInButtonView;
    /**
     * Created lazily by ensureRatingBar; it stays null until a score is first shown, and measure
     * and layout skip it through isVisibleView.
     */
    protected RatingBar ratingBar;
    /**
     * Created lazily by ensureAuxiliaryView; getAuxiliaryUrlTag returns null while it does not
     * exist.
     */
    protected TextView auxiliaryUrlView;
    /**
     * Extra inset added to the start padding before the icon in both layout directions.
     */
    protected int leftPadding = 0;
    protected ClickDispatcher clickDispatcher;
    /**
     * Gap placed after the action container, and also taken off the width offered to the title and
     * subtitle.
     */
    protected int actionSpacing;
    protected int iconWidth;
    protected int iconHeight;
    /**
     * Used twice: onMeasure makes it the row's measured height, and the tooltip code uses it as
     * the vertical offset from the row's top edge.
     */
    protected int touchOffset;
    /**
     * Raw screen coordinates from the last ACTION_DOWN, read by onLongClick to place the tooltip.
     */
    private int touchX;
    private int touchY;
    /**
     * These three fields are created together on the first long press; the null check on
     * windowManager alone gates their creation.
     */
    private WindowManager windowManager = null;
    private TextView tooltipView = null;
    private WindowManager.LayoutParams tooltipParams = null;

    public SuggestionViewItem(Context context) {
        super(context);
        // Inflates with this row as the root, so the found children are direct children laid out
        // by onLayout.
        FrameLayout.inflate(context, 2131493024, this);
        iconView = (ImageView) findViewById(R.id.icon);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        actionContainer = findViewById(R.id.action_container);
        actionButton = actionContainer.findViewById(R.id.action);
        keyInButtonView = findViewById(R.id.input_button);
        // One dispatcher serves all clicks, which lets postClick drop a click still pending.
        clickDispatcher = new ClickDispatcher();
        // Only the long-click flag is set here; bind attaches the long-click and touch listeners
        // for marked items only.
        setLongClickable(true);
        setOnClickListener(this);
        actionButton.setOnClickListener(this);
        actionContainer.setOnClickListener(this);
        keyInButtonView.setOnClickListener(this);
        actionSpacing = context.getResources().getDimensionPixelSize(2131166093);
        iconWidth = context.getResources().getDimensionPixelSize(2131166087);
        iconHeight = context.getResources().getDimensionPixelSize(2131166084);
        // getDimension is cast to int, so this value is truncated, whereas the other dimensions
        // use the rounded pixel-size form.
        leftPadding = (int) context.getResources().getDimension(2131166111);
        touchOffset = context.getResources().getDimensionPixelSize(2131166092);
    }

    /**
     * An empty URL makes the title the thing opened, so a plain query row still hands a usable
     * string to onOpenUrl.
     */
    private String getUrlOrTitle(SuggestItem suggestItem) {
        if (TextUtils.isEmpty(suggestItem.getUrl())) {
            return suggestItem.title;
        } else {
            return suggestItem.getUrl();
        }
    }

    /**
     * Returns true only when an activity was started from intentStr. An empty string, a parse
     * failure, a null result or a failed start all fall back to onOpenUrl with the item URL and
     * return false.
     */
    private boolean openIntentUri(SuggestItem data, String intentStr) {
        if (TextUtils.isEmpty(intentStr)) {
            actionListener.onOpenUrl(data.getUrl(), data.type, data.extra);
            return false;
        }
        Intent intent;
        try {
            intent = Intent.parseUri(intentStr, 0);
        } catch (URISyntaxException e) {
            actionListener.onOpenUrl(data.getUrl(), data.type, data.extra);
            return false;
        }

        if (intent == null) {
            actionListener.onOpenUrl(data.getUrl(), data.type, data.extra);
            return false;
        }

        // Adds the browsable category and clears the component and selector, so the intent
        // resolves only by implicit matching. The URI permission grant flags are also stripped
        // from whatever the URI string set.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));

        // Tags the launched intent so the receiving activity can see where it came from.
        intent.putExtra("source", "browser");

        try {
            // Start failures such as ActivityNotFoundException are RuntimeExceptions, so this
            // catch covers them.
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            actionListener.onOpenUrl(data.getUrl(), data.type, data.extra);
            if (LogUtil.enable()) {
                LogUtil.e("SuggestionViewItem", "Failed to start " + intent.toUri(0), e);
            }
            return false;
        }
    }

    /**
     * Mirror of the LTR onLayout. The icon sits against the right inside startPadding, and the
     * text block sits to its left. The action, key-in and auxiliary widgets stack rightward from
     * the left padding. Shifts bind after subtraction, so each (H - h) >> 1 centers a child
     * vertically.
     */
    private void layoutRtl() {
        int startPadding = getPaddingStart() + leftPadding;
        iconView.layout(getWidth() - startPadding - iconView.getMeasuredWidth(),
                getHeight() - iconView.getMeasuredHeight() >> 1,
                getWidth() - startPadding,
                getHeight() + iconView.getMeasuredHeight() >> 1);
        // bottom actually holds the title's top edge. With no subtitle the title alone is
        // centered.
        int bottom = getHeight() - titleView.getMeasuredHeight() >> 1;
        if (isVisibleView(subtitleView)) {
            // Example: height 100, title 40 and subtitle 30 give textHeight 70. The subtitle spans
            // 55 to 85 and the title 15 to 55, so the pair is centered as one block.
            int textHeight = subtitleView.getMeasuredHeight() + titleView.getMeasuredHeight();
            subtitleView.layout(getWidth() - startPadding - iconView.getMeasuredWidth() - subtitleView.getMeasuredWidth(),
                    (getHeight() + textHeight >> 1) - subtitleView.getMeasuredHeight(),
                    getWidth() - startPadding - iconView.getMeasuredWidth(),
                    getHeight() + textHeight >> 1);
            bottom = getHeight() - textHeight >> 1;
        }
        titleView.layout(getWidth() - startPadding - iconView.getMeasuredWidth() - titleView.getMeasuredWidth(),
                bottom,
                getWidth() - startPadding - iconView.getMeasuredWidth(),
                titleView.getMeasuredHeight() + bottom);

        // The rating bar ends at the title's left edge, because the title's right-hand side is
        // taken by the icon.
        int rightPadding = titleView.getLeft();
        if (isVisibleView(ratingBar)) {
            ratingBar.layout(rightPadding - ratingBar.getMeasuredWidth(),
                    titleView.getTop() + (titleView.getMeasuredHeight() - ratingBar.getMeasuredHeight() >> 1),
                    rightPadding,
                    titleView.getTop() + (titleView.getMeasuredHeight() + ratingBar.getMeasuredHeight() >> 1));
        }

        // endPadding grows rightward as each visible trailing widget is placed. The spacing is
        // added only after the action container.
        int endPadding = getPaddingStart();
        if (isVisibleView(actionButton)) {
            actionContainer.layout(endPadding,
                    getHeight() - actionContainer.getMeasuredHeight() >> 1,
                    endPadding + actionContainer.getMeasuredWidth(),
                    getHeight() + actionContainer.getMeasuredHeight() >> 1);
            endPadding += actionContainer.getMeasuredWidth() + actionSpacing;
        }

        //key in 的图标布局
        if (isVisibleView(keyInButtonView)) {
            keyInButtonView.layout(endPadding,
                    getHeight() - keyInButtonView.getMeasuredHeight() >> 1,
                    endPadding + keyInButtonView.getMeasuredWidth(),
                    getHeight() + keyInButtonView.getMeasuredHeight() >> 1);
            endPadding += keyInButtonView.getMeasuredWidth();
        }

        if (isVisibleView(auxiliaryUrlView)) {
            auxiliaryUrlView.layout(endPadding,
                    getHeight() - auxiliaryUrlView.getMeasuredHeight() >> 1,
                    endPadding + auxiliaryUrlView.getMeasuredWidth(),
                    getHeight() + auxiliaryUrlView.getMeasuredHeight() >> 1);
            endPadding += auxiliaryUrlView.getMeasuredWidth();
        }
    }

    /**
     * If the lookup throws, the empty Intent made first stays in place and goes on to the resolve
     * check. A null launch intent (no launcher activity) returns silently.
     */
    private void openInstalledApp(String normalAppPackageName) {
        Intent intent = new Intent();
        try {
            intent = context.getPackageManager().getLaunchIntentForPackage(normalAppPackageName);
        } catch (Exception exception) {
            LogUtil.w("open the app", exception.toString());
        }

        if (intent == null) {
            return;
        }

        // Starts the app only when some activity resolves; otherwise it shows a short toast and
        // logs the intent.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            SafeToast.makeText(context, 2131821537, Toast.LENGTH_SHORT).show();
            if (LogUtil.enable()) {
                LogUtil.d("SuggestionViewItem", "Failed to start " + intent.toUri(0));
            }
        }
    }

    /**
     * Asks the market package's download service to install appPackageName. setPackage makes the
     * service intent explicit to that package.
     */
    private void startAppInstall(String packageName, String appPackageName) {
        Intent intentInstall = new Intent("com.xiaomi.market.service.AppDownloadInstallService");
        intentInstall.setPackage(packageName);
        intentInstall.putExtra("packageName", appPackageName);
        intentInstall.putExtra("type", 2);
        intentInstall.putExtra("ref", "browser_suggestbutton");
        context.startService(intentInstall);
    }

    private void setTouchDelegate(View view) {
        final Rect hitRect = new Rect();
        view.getHitRect(hitRect);
        hitRect.top = hitRect.top << 1;
        hitRect.bottom = hitRect.bottom << 1;
        final TouchDelegate touchDelegate = new TouchDelegate(hitRect, view);
        if (View.class.isInstance(view.getParent())) {
            ((View) (view.getParent())).setTouchDelegate(touchDelegate);
        }

    }

    /**
     * Inflated with no root and added with default params. It is set up once, including this row
     * as its click listener.
     */
    private void ensureAuxiliaryView() {
        if (auxiliaryUrlView == null) {
            auxiliaryUrlView = (TextView) FrameLayout.inflate(getContext(), 2131493196, null);
            addView(auxiliaryUrlView);
            auxiliaryUrlView.setOnClickListener(this);
        }
    }

    private void ensureRatingBar() {
        if (ratingBar == null) {
            ratingBar = (RatingBar) FrameLayout.inflate(getContext(), 2131493202, null);
            addView(ratingBar);
        }
    }

    /**
     * Handles taps on the action button or its container; o is the item stored by bind. An
     * installed app is launched directly. Otherwise actionUrl goes through openIntentUri. In both
     * paths the item is saved to history unless incognito.
     */
    public void onActionClick(final Object o) {
        if (o instanceof SuggestItem) {
            SuggestItem data = (SuggestItem) o;

            if ("app".equals(data.type) && isAppInstalled(context, data.appPackageName)) {
                openInstalledApp(data.appPackageName);
                if (!incognito) {
                    HistoryStore.saveItem(context, data);
                }
                return;
            }

            SuggestItem.Url actionIntent = data.actionUrl;
            // bind sets this tag only when actionUrl is non-null with text, so actionUrl is
            // expected to be present here.
            boolean result = openIntentUri(data, actionIntent.url);

            // The install service is started only after the action intent actually launched, and
            // only when the action targets the market package.
            if (result) {
                if ("com.xiaomi.market".equals(actionIntent.packageName)) {
                    startAppInstall(actionIntent.packageName, data.appPackageName);
                }
            }

            if (!incognito) {
                HistoryStore.saveItem(context, data);
            }
        }
    }

    public void onAuxiliaryClick(Object o) {
        if (o instanceof SuggestItem) {
            SuggestItem data = (SuggestItem) o;
            // Only opens the auxiliary intent; unlike the other handlers, it saves no history.
            openIntentUri(data, data.auxiliaryUrl.url);
        }
    }

    /**
     * Main row tap. Query-like types open a URL or title and are logged as a search. Other types
     * open their detail intent, or do nothing when there is none.
     */
    public void onItemClick(final Object o) {
        if (!(o instanceof SuggestItem)) {
            return;
        }
        SuggestItem data = (SuggestItem) o;
        int actionFlag = 0;
        // The fixed marker in extra selects which install-source label the analytics event below
        // carries.
        if (data.extra != null && data.extra.equals("509964hd9-hdaj30-7e38-90il-fejdw5uf45e25")) {
            actionFlag = 1;
        }

        // These four types go through onOpenUrl with a plain string, and the query is saved
        // instead of the whole item.
        if ("website".equals(data.type) ||
                "search".equals(data.type) ||
                "suggest".equals(data.type) ||
                "history".equals(data.type)) {
            String url = getUrlOrTitle(data);
            actionListener.onOpenUrl(url, data.type, data.extra);
            if (!incognito) {
                HistoryStore.saveQuery(context, data.title, data.type, url);
            }

            // The install source is set first, so the getInstallSource read two lines down reports
            // this action.
            String action = actionFlag ==1 ? "history_keyword": "search_suglist";
            AnalyticsConfig.setInstallSource(action);

            Map<String, String> searchEngine = new HashMap<>();
            searchEngine.put("used_searchengine", SearchEngineChecker.getInstance(getContext()).getEngineName());
            searchEngine.put("search_position",  AnalyticsConfig.getInstallSource());
            searchEngine.put("search_method",  AnalyticsConfig.getCampaign());
            Analytics.trackWithParams("search", searchEngine);

        } else {
            // A null detailUrl leaves the tap without effect, and nothing is saved.
            SuggestItem.Url detailIntentUrl = data.detailUrl;
            if (detailIntentUrl != null) {
                openIntentUri(data, detailIntentUrl.url);
                if (!incognito) {
                    HistoryStore.saveItem(context, data);
                }
            }
        }
    }

    /**
     * ListView keeps a single scroll listener, so this replaces any listener set on the parent
     * before. Any scroll then removes an attached tooltip. It does nothing when the parent is not
     * a ListView.
     */
    public void dismissTooltipOnScroll() {
        final View parentView = (View) getParent();
        if (parentView != null && parentView instanceof ListView) {
            ((ListView) parentView).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                     int totalItemCount) {
                    // removeView throws for a view not attached to the window manager, hence the
                    // attachment check here and in the other removal sites.
                    if (tooltipView != null && tooltipView.isAttachedToWindow()) {
                        windowManager.removeView(tooltipView);
                    }
                }
            });
        }
    }

    @Override
    public void setNightMode(boolean enabled) {
        super.setNightMode(enabled);
        // Dims the key-in icon to alpha 75 of 255 at night.
        keyInButtonView.setImageAlpha(nightMode ? 75 : 255);
    }

    public Object getActionButtonTag() {
        return actionButton.getTag();
    }

    public Object getAuxiliaryUrlTag() {
        return auxiliaryUrlView == null ? null : auxiliaryUrlView.getTag();
    }

    public Object getKeyInButtonTag() {
        return keyInButtonView.getTag();
    }

    /**
     * Rows are rebound to new items, so every optional widget and listener is set both ways here,
     * never only on. Otherwise state from a previous item would linger.
     */
    @Override
    public void bind(final SuggestItem data) {
        super.bind(data);
        setTitle(data);
        setTitleTextColor(getSecondaryColor(nightMode));
        if (TextUtils.isEmpty(data.subtitle)) {
            setUrlVisible(false);
        } else {
            setUrl(data);
            setSubtitleTextColor(getPrimaryColor(nightMode));
        }
        setIcon(getIconDrawable(data.type, data.image, data.extra));
        setIconImageAlpha(nightMode ? 120 : 255);

        // Items without the marker show either the action button or, when no action text exists,
        // the key-in button.
        if (TextUtils.isEmpty(data.extra) || !data.extra.equals("509964hd9-hdaj30-7e38-90il-fejdw5uf45e25")) {
            setKeyInButtonVisible(false);
            if (data.actionUrl != null && !TextUtils.isEmpty(data.actionUrl.text)) {
                setActionButtonVisible(true);

                setActionButtonBackgroundResource(getButtonBackgroundRes(data.type));
                setActionButtonAlpha(nightMode ? 0.3F : 1.0F);

                setActionButtonTag(data);
                // For an installed app, the label comes from a string resource in place of the
                // action text, matching onActionClick's launch path.
                if ("app".equals(data.type) && isAppInstalled(context, data.appPackageName)) {
                    setActionButtonText(2131821535);
                } else {
                    setActionButtonText(data.actionUrl.text);
                }
            } else {
                setActionButtonVisible(false);
                setKeyInButtonVisible(true);
                setKeyInButtonTag(data);
            }

            // Clears the tooltip listeners, so a row rebound from a marked item no longer records
            // touches or shows the tooltip.
            this.setOnTouchListener(null);
            this.setOnLongClickListener(null);
        } else {
            setActionButtonVisible(false);
            setKeyInButtonVisible(true);
            setKeyInButtonTag(data);

            // Marked items always show the key-in button and enable the long-press tooltip.
            this.setOnTouchListener(this);
            this.setOnLongClickListener(this);
        }

        // The auxiliary view is inflated only when it is first shown; hiding never creates it.
        if (data.auxiliaryUrl != null) {
            setAuxiliaryUrlVisible(true);
            setAuxiliaryUrl(data.auxiliaryUrl.text);
            setAuxiliaryUrlTag(data);
            setAuxiliaryUrlTextColor(context.getResources().getColor(nightMode ? 2131100557 : 2131100556));
        } else {
            setAuxiliaryUrlVisible(false);
        }

        // A score of zero or less hides the rating bar.
        if (data.score > 0.0F) {
            setScore(data.score);
            setRatingBarVisible(true);
            setRatingBarAlpha(nightMode ? 0.3F : 1.0F);
        } else {
            setRatingBarVisible(false);
        }
    }

    @Override
    protected Drawable getIconDrawable(String type, String icon, String extra) {
        if (!TextUtils.isEmpty(extra) && extra.equals("509964hd9-hdaj30-7e38-90il-fejdw5uf45e25")) {
            String packageName = context.getPackageName();
            Resources resources = context.getResources();
            int  imageIcon = 0;
            if ("app".equals(type) || "music".equals(type)
                    || "yellow".equals(type)) {
                imageIcon = resources.getIdentifier("input_history_" + type, "drawable", packageName);
            } else if ("search".equals(type) || "website".equals(type)) {
                return super.getIconDrawable(type, icon,extra);
            }
            if (imageIcon > 0) {
                return context.getResources().getDrawable(imageIcon);
            } else {
                return context.getResources().getDrawable(2131231610);
            }
        } else {
            return super.getIconDrawable(type, icon,extra);
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are posted, not handled inline, so two taps before the posted run collapse into
        // one.
        clickDispatcher.postClick(v);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //发生屏幕方向变化时，如果提示框存在则删除
        if (null != tooltipView && tooltipView.isAttachedToWindow()) {
            windowManager.removeView(tooltipView);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes a showing tooltip, since its window would otherwise outlive this row.
        if (null != tooltipView && tooltipView.isAttachedToWindow()) {
            windowManager.removeView(tooltipView);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (LocaleUtils.isLayoutRtl(this)) {
            layoutRtl();
            return;
        }
        int startPadding = getPaddingLeft() + leftPadding;
        // Example: height 120 and icon 48 give top (120 - 48) >> 1 = 36 and bottom (120 + 48) >> 1
        // = 84.
        iconView.layout(startPadding, getHeight() - iconView.getMeasuredHeight() >> 1,
                startPadding + iconView.getMeasuredWidth(),
                getHeight() + iconView.getMeasuredHeight() >> 1);
        int top = getHeight() - titleView.getMeasuredHeight() >> 1;
        if (isVisibleView(subtitleView)) {
            int textHeight = subtitleView.getMeasuredHeight() + titleView.getMeasuredHeight();
            subtitleView.layout(iconView.getRight(),
                    (getHeight() + textHeight >> 1) - subtitleView.getMeasuredHeight(),
                    iconView.getRight() + subtitleView.getMeasuredWidth(),
                    getHeight() + textHeight >> 1);
            top = getHeight() - textHeight >> 1;
        }
        titleView.layout(iconView.getRight(),
                top,
                iconView.getRight() + titleView.getMeasuredWidth(),
                titleView.getMeasuredHeight() + top);
        // The rating bar follows the title's right edge, vertically centered on the title rather
        // than on the row.
        int endPadding = titleView.getRight();
        if (isVisibleView(ratingBar)) {
            ratingBar.layout(endPadding,
                    titleView.getTop() + (titleView.getMeasuredHeight() - ratingBar.getMeasuredHeight() >> 1),
                    endPadding + ratingBar.getMeasuredWidth(),
                    titleView.getTop() + (titleView.getMeasuredHeight() + ratingBar.getMeasuredHeight() >> 1));
        }
        // endPadding now counts inward from the right edge. Each visible widget is placed left of
        // the previous one, with actionSpacing only after the action container.
        endPadding = getPaddingRight();
        if (isVisibleView(actionButton)) {
            actionContainer.layout(getWidth() - endPadding - actionContainer.getMeasuredWidth(),
                    getHeight() - actionContainer.getMeasuredHeight() >> 1,
                    getWidth() - endPadding,
                    getHeight() + actionContainer.getMeasuredHeight() >> 1);
            endPadding += actionContainer.getMeasuredWidth() + actionSpacing;
        }

        //key in 的图标布局
        if (isVisibleView(keyInButtonView)) {
            keyInButtonView.layout(getWidth() - endPadding - keyInButtonView.getMeasuredWidth(),
                    getHeight() - keyInButtonView.getMeasuredHeight() >> 1,
                    getWidth() - endPadding,
                    getHeight() + keyInButtonView.getMeasuredHeight() >> 1);
            endPadding += keyInButtonView.getMeasuredWidth();
        }

        if (isVisibleView(auxiliaryUrlView)) {
            auxiliaryUrlView.layout(getWidth() - endPadding - auxiliaryUrlView.getMeasuredWidth(),
                    getHeight() - auxiliaryUrlView.getMeasuredHeight() >> 1,
                    getWidth() - endPadding,
                    getHeight() + auxiliaryUrlView.getMeasuredHeight() >> 1);
            endPadding += auxiliaryUrlView.getMeasuredWidth();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v instanceof SuggestionViewItem) {
        /* 用方式WindowManager动态添加视图 */
            Resources resources = context.getResources();
            if (null == windowManager) {
                windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                tooltipView = new TextView(context);
                tooltipParams = new WindowManager.LayoutParams();
                tooltipParams.width = LayoutParams.WRAP_CONTENT;
                tooltipParams.height = resources.getDimensionPixelSize(2131166091);
                tooltipParams.gravity = Gravity.TOP | Gravity.START;
                tooltipParams.format = PixelFormat.TRANSLUCENT;
                // Not focusable, so focus and the keyboard stay with the current window.
                // Layout-in-screen lets the raw screen coordinates stored by onTouch be used
                // directly as x and y.
                tooltipParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
                tooltipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(2131166079));
                tooltipView.setText(2131821536);
                tooltipView.setGravity(Gravity.CENTER_HORIZONTAL);
            }

            //设置提示框的显示位置
            tooltipParams.x = touchX;
            // touchY is the row's top on screen plus touchOffset, and it is the first candidate
            // position for the tooltip.
            tooltipParams.y = touchY;

            int tooltipTextColor = resources.getColor(2131100562);
            boolean nightReadMode =BrowserPreferences.getInstance().isNightReadMode();
            if (nightReadMode) {
                tooltipTextColor = resources.getColor(2131100563);
            }
            tooltipView.setTextColor(tooltipTextColor);

            // 设置提示框是上还是下的显示
            if (null != windowVisibleHeightListener &&
                    (tooltipParams.y + tooltipParams.height < windowVisibleHeightListener.getVisibleHeight())) {
                // The tooltip fits above the visible height limit, so it stays at touchY with top
                // padding and background for the "below" look.
                tooltipView.setPaddingRelative(0, resources.getDimensionPixelSize(2131166078),
                        0, 0);
                tooltipView.setBackgroundResource(nightReadMode ? 2131232084 : 2131232083);
            } else {
                // Otherwise it moves above the row. Example: touchY 500, touchOffset 100 and
                // height 60 give y = 500 - 100 - 60 = 340, which ends at the row's top at 400.
                tooltipParams.y = touchY - touchOffset - tooltipParams.height;
                tooltipView.setPaddingRelative(0, resources.getDimensionPixelSize(2131166077),
                        0, 0);
                tooltipView.setBackgroundResource(nightReadMode ? 2131232082 : 2131232081);
            }

            //点击事件
            tooltipView.setOnTouchListener(new OnTouchListener() {
                // A touch inside the tooltip's bounds sends the key-in tag to onKeyIn. Any touch,
                // inside or not, then removes the tooltip.
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getX() > v.getLeft() && event.getX() < v.getRight() &&
                            event.getY() > v.getTop() && event.getY() < v.getBottom()) {
                        actionListener.onKeyIn(getKeyInButtonTag()); // 通知键入文字到输入框
                    }

                    if (tooltipView.isAttachedToWindow()) {
                        windowManager.removeView(tooltipView); // 点击提示框后释放资源
                    }
                    return true;
                }
            });

            // A second long press while the tooltip is shown just moves it, since addView on an
            // attached view would fail.
            if (tooltipView.isAttachedToWindow()) {
                windowManager.updateViewLayout(tooltipView, tooltipParams);
            } else {
                windowManager.addView(tooltipView, tooltipParams);
            }
            // Installed on every long press, so scrolling the list always removes the tooltip.
            dismissTooltipOnScroll();
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int dimension = touchOffset;
        if (!hasMeasuredSize(iconView)) {
            // ORing the mode bits into the pixel size builds an EXACTLY spec of iconWidth by
            // iconHeight.
            iconView.measure(iconWidth | MeasureSpec.EXACTLY,
                    MeasureSpec.EXACTLY | iconHeight);
        }
        // i sums the right padding and the natural widths of all visible trailing widgets.
        // Measuring with 0 means UNSPECIFIED, so each takes its own size.
        int i = getPaddingRight();
        if (isVisibleView(actionButton)) {
            actionContainer.measure(0, 0);
            i += actionContainer.getMeasuredWidth();
        }

        if (isVisibleView(keyInButtonView)) {
            keyInButtonView.measure(0, 0);
            i += keyInButtonView.getMeasuredWidth();
        }

        if (isVisibleView(ratingBar)) {
            ratingBar.measure(0, 0);
            i += ratingBar.getMeasuredWidth();
        }
        if (isVisibleView(auxiliaryUrlView)) {
            auxiliaryUrlView.measure(0, 0);
            i += auxiliaryUrlView.getMeasuredWidth();
        }

        // x is where the text starts: icon left plus the icon width.
        int x = iconView.getLeft() + iconWidth;
        try {
            // Title width is capped. Example: width 1080, i 300, x 150 and spacing 30 give at most
            // 600. Height 0 leaves it unspecified.
            titleView.measure((width - i - x) - actionSpacing | MeasureSpec.AT_MOST,
                    0);
            if (isVisibleView(subtitleView)) {
                // The subtitle gets the rating bar's width back, because the rating bar sits
                // beside the title only. Its height is capped at half the row height.
                subtitleView.measure((width - x) - i - actionSpacing + (isVisibleView(ratingBar) ? ratingBar.getMeasuredWidth() : 0) | MeasureSpec.AT_MOST,
                        dimension >> 1 | MeasureSpec.AT_MOST);
            }
        } catch (NullPointerException npe) {
        }
        setMeasuredDimension(width, resolveHeight(width, dimension));
    }

    protected int resolveHeight(final int width, final int height) {
        // Returns height unchanged here, so the row's height equals touchOffset.
        return height;
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            int[] position = new int[2];
            if (v != null) {
                v.getLocationOnScreen(position);
            }

            touchX = (int) motionEvent.getRawX();
            // position stays {0, 0} when v is null. Otherwise touchY is the row's top on screen
            // plus touchOffset, the row's measured height.
            touchY = position[1] + touchOffset;
        }
        return false;
    }

    public void setActionButtonAlpha(float alpha) {
        actionButton.setAlpha(alpha);
    }

    public void setActionButtonBackground(int color) {
        actionButton.setBackgroundColor(color);
    }

    public void setActionButtonBackgroundResource(int resId) {
        actionButton.setBackgroundResource(resId);
    }

    public void setActionButtonTag(Object tag) {
        actionButton.setTag(tag);
    }

    public void setActionButtonText(CharSequence text) {
        actionButton.setText(text);
    }

    public void setActionButtonVisible(boolean visible) {
        actionButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setAuxiliaryUrl(CharSequence auxiliaryUrl) {
        ensureAuxiliaryView();
        auxiliaryUrlView.setText(auxiliaryUrl);
    }

    public void setAuxiliaryUrlTag(Object tag) {
        ensureAuxiliaryView();
        auxiliaryUrlView.setTag(tag);
    }

    public void setAuxiliaryUrlTextColor(int color) {
        ensureAuxiliaryView();
        auxiliaryUrlView.setTextColor(color);
    }

    /**
     * Hiding never inflates the view; showing creates it first.
     */
    public void setAuxiliaryUrlVisible(boolean visible) {
        if (visible) {
            ensureAuxiliaryView();
            auxiliaryUrlView.setVisibility(View.VISIBLE);
        } else if (auxiliaryUrlView != null) {
            auxiliaryUrlView.setVisibility(View.GONE);
        }
    }

    public void setKeyInButtonTag(Object tag) {
        keyInButtonView.setTag(tag);
    }

    public void setKeyInButtonVisible(boolean visible) {
        keyInButtonView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setLeftPadding(int leftPadding) {
        this.leftPadding = leftPadding;
    }

    public void setRatingBarAlpha(float alpha) {
        ensureRatingBar();
        ratingBar.setAlpha(alpha);
    }

    public void setRatingBarVisible(boolean visible) {
        if (visible) {
            ensureRatingBar();
            ratingBar.setVisibility(View.VISIBLE);
        } else if (ratingBar != null) {
            ratingBar.setVisibility(View.GONE);
        }
    }

    public void setScore(float score) {
        ensureRatingBar();
        ratingBar.setRating(score);
    }

    public void setSubtitleTextColor(int color) {
        subtitleView.setTextColor(color);
    }

    @Override
    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    /**
     * For website rows, bolds the first occurrence of the last typed query in the subtitle.
     * Example: subtitle "example.com/news" and query "news" give the span 12 to 16.
     */
    public void setUrl(SuggestItem data) {
        setUrlVisible(true);
        if (!TextUtils.isEmpty(SuggestionWrapper.lastQuery)
                && TextUtils.equals(data.type, "website")
                && data.subtitle.contains(SuggestionWrapper.lastQuery)) {
            SpannableString spannableString = new SpannableString(data.subtitle);
            final int length = data.subtitle.length();
            final int lengthInput = SuggestionWrapper.lastQuery.length();
            final int startPos = data.subtitle.indexOf(SuggestionWrapper.lastQuery);
            int endPos = startPos + lengthInput;
            // endPos is clamped to the subtitle length, and the span is applied only when the
            // range is non-empty.
            if (endPos > length) {
                endPos = length - 1;
            }
            if (startPos >= 0 && startPos < endPos) {
                final StyleSpan styleSpan =
                        new StyleSpan(Typeface.BOLD);
                spannableString.setSpan(styleSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            subtitleView.setText(spannableString);
        } else {
            subtitleView.setText(data.subtitle);
        }
    }

    public void setUrlVisible(boolean visible) {
        subtitleView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Empty names count as not installed. GET_UNINSTALLED_PACKAGES also matches packages
     * uninstalled with their data kept.
     */
    protected boolean isAppInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            final PackageManager packageManager = context.getPackageManager();
            packageManager.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public void setActionButtonBackground(Drawable drawable) {
        actionButton.setBackground(drawable);
    }

    public void setActionButtonText(int text) {
        actionButton.setText(text);
    }

    public void setSubtitleTextColor(ColorStateList color) {
        subtitleView.setTextColor(color);
    }

    @Override
    public void setTitleTextColor(ColorStateList color) {
        titleView.setTextColor(color);
    }

    public void setAuxiliaryUrlTextColor(ColorStateList color) {
        ensureAuxiliaryView();
        auxiliaryUrlView.setTextColor(color);
    }

    /**
     * Runs on the UI handler and decides what a click means by which view was stored as
     * pendingView.
     */
    private class ClickDispatcher implements Runnable {

        private View pendingView;

        @Override
        public void run() {
            // The row itself uses its own tag, which this class does not set. The child widgets
            // use the tags set in bind.
            if (pendingView instanceof SuggestionViewItem) {
                onItemClick(getTag());
            } else if (pendingView == actionContainer || pendingView == actionButton){
                onActionClick(getActionButtonTag());
            } else if (pendingView == keyInButtonView) {
                // The key-in button hands the item title to the input field instead of opening
                // anything.
                if (getKeyInButtonTag() instanceof SuggestItem) {
                    String title = ((SuggestItem) getKeyInButtonTag()).title;
                    actionListener.onKeyInText(title);
                }
            } else if (pendingView == auxiliaryUrlView) {
                onAuxiliaryClick(auxiliaryUrlView.getTag());
            }
        }

        /**
         * Only the latest view is kept: removing the callback first drops a click that is still
         * pending, so one run handles one click.
         */
        public void postClick(View v) {
            pendingView = v;
            uiHandler.removeCallbacks(this);
            uiHandler.post(this);
        }
    }
}
