/*
 * Shows a full-screen guide overlay: a grid of quick-link sites, a tip card and a "got it" button,
 * with clicks reported through QuickLinkListener and Analytics. Sites come from
 * QuickLinksDataProvider. refreshSites filters and slices them into the shared sites list, which
 * SiteAdapter renders, and a DataSetObserver reruns that step whenever the provider changes.
 * Visibility is recomputed from the stored Configuration, the multi-window state and canShow each
 * time onConfigChanged or setCanShow runs. attachToWindow leaves the view at alpha 0, so it
 * appears only once the show animators run; dismiss removes it and clears the persisted show flag,
 * and unregisterObservers drops both registrations made at construction.
 */
package miui.globalbrowser.homepage;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common.util.ActivityUtils;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.common.util.LocaleUtils;
import miui.globalbrowser.common.util.StatusBarUtils;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.event.listener.NightModeListener;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.homepage.animation.CubicBezierInterpolator;
import miui.globalbrowser.homepage.provider.QuickLinksDataProvider;
import miui.globalbrowser.homepage.provider.ServerSite;
import miui.globalbrowser.homepage.view.QuickLinkView;

public class DownloadGuideView extends FrameLayout implements NightModeListener {
    private Context context;
    private GridView gridView;
    private SiteAdapter siteAdapter;
    /**
     * Last night-mode flag, read by SiteAdapter.getView for every item it binds.
     */
    private boolean nightMode;
    /**
     * Backs SiteAdapter; refreshSites replaces its contents in place and never swaps the list
     * object.
     */
    private List<ServerSite> sites;
    private TextView tipText;
    private ImageView iconView;
    /**
     * Latest configuration from onConfigChanged; while it is null the view counts as not portrait
     * and stays hidden.
     */
    private Configuration configuration;
    private View gotButton;
    private CardView cardView;
    private View tipView;
    private QuickLinkListener quickLinkListener;
    /**
     * Starts true so the visibility check that runs during construction can show the view;
     * setCanShow changes it later.
     */
    private boolean canShow = true;
    private DataSetObserver dataObserver;

    public DownloadGuideView(Context context) {
        this(context, null);
    }

    public DownloadGuideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context must be an Activity, because updateVisibility and attachToWindow cast it. The
     * layout is inflated before initViews so that its findViewById calls find the children.
     */
    public DownloadGuideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        View.inflate(context, R.layout.layout_download_guide, this);
        initViews(context);
        setClickable(true);
        setBackgroundColor(ContextCompat.getColor(this.context,
                R.color.download_guide_view_bg_color));
    }

    /**
     * The listener is told on every call, even when the result has not changed. During
     * construction quickLinkListener is still null, so only the visibility is set.
     */
    private void updateVisibility() {
        boolean portrait = this.configuration != null
                && this.configuration.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Only shown in portrait, outside split screen, and while allowed
        boolean shouldShow = portrait && !ActivityUtils.isInMultiWindowMode((Activity) context) && canShow;
        setVisibility(shouldShow ? VISIBLE : GONE);
        if (quickLinkListener != null) {
            quickLinkListener.onVisibilityChanged(shouldShow);
        }
    }

    /**
     * onConfigChanged runs before any child view is looked up; this works only because
     * updateVisibility touches nothing but this view's own visibility.
     */
    private void initViews(Context context) {
        onConfigChanged(context.getResources().getConfiguration());
        gridView = findViewById(R.id.gv_card_view);
        cardView = findViewById(R.id.card);
        iconView = findViewById(R.id.icon);
        tipText = findViewById(R.id.tv_tip);
        tipText.setText(Html.fromHtml(getResources().getString(R.string.download_guide)));
        tipView = findViewById(R.id.tip_view);
        // Starts the tip 120dp above its rest position, the same value the show animation starts
        // from and the hide animation ends at.
        tipView.setTranslationY(-DensityUtils.dpToPx(120f));
        gotButton = findViewById(R.id.got_btn);
        gotButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (quickLinkListener != null) {
                    quickLinkListener.onGotItClick(DownloadGuideView.this);
                }
                reportClick("click_got");
            }
        });
        // The list and adapter must exist before refreshSites, which fills the list and notifies
        // the adapter.
        sites = new ArrayList<>();
        siteAdapter = new SiteAdapter();
        gridView.setAdapter(siteAdapter);
        refreshSites();
        dataObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshSites();
            }
        };
        // Both observers stay registered until unregisterObservers is called.
        QuickLinksDataProvider.getInstance(context).registerObserver(dataObserver);
        ObserverManager.register(NightModeListener.class, this);
    }

    /**
     * Works on a copy of the provider's list, so removing folders leaves the provider's data
     * alone. Folders are removed before counting, so the positions below count non-folder sites
     * only. With fewer than four left, the method returns early and the grid keeps whatever it
     * showed before.
     */
    private void refreshSites() {
        List<ServerSite> serverSiteList = new ArrayList<>(QuickLinksDataProvider.getInstance(context).getDisplayTopGrids());
        for (Iterator<ServerSite> sit = serverSiteList.iterator(); sit.hasNext(); ) {
            if (sit.next().isFolder()) sit.remove();
        }
        if (serverSiteList.size() < 4) return;
        // Shows the sites after the first four, at most four of them
        sites.clear();
        // Ten sites give subList(4, 8), four items; six give positions 4 and 5; exactly four give
        // an empty grid.
        sites.addAll(serverSiteList.subList(4, serverSiteList.size() > 8 ? 8 : serverSiteList.size()));
        siteAdapter.notifyDataSetChanged();
    }

    /**
     * Same event name as reportClick, with op fixed to click_icon.
     */
    private void reportIconClick() {
        Map<String, String> map = new HashMap<>();
        map.put("op", "click_icon");
        Analytics.trackWithParams("homepage_new_download_guide", map);
    }

    /**
     * Public and static, so callers without an instance can log guide events; every event uses the
     * same name and differs only by op.
     */
    public static void reportClick(String op) {
        Map<String, String> map = new HashMap<>();
        map.put("op", op);
        Analytics.trackWithParams("homepage_new_download_guide", map);
    }

    @Override
    public void onNightModeChanged(boolean isNightMode) {
        // Stored before notifyDataSetChanged so that the rebind in getView applies the new mode to
        // each grid item.
        this.nightMode = isNightMode;
        siteAdapter.notifyDataSetChanged();
        gotButton.setAlpha(isNightMode ? 0.3f : 1f);
        cardView.setBackgroundResource(isNightMode ? R.drawable.bg_download_guide_card_night :
                R.drawable.bg_download_guide_card);
        tipView.setBackgroundResource(isNightMode ? R.drawable.bg_download_guide_tip_night :
                R.drawable.bg_download_guide_tip);
        LocaleUtils.applyNightMode(iconView, isNightMode);
        tipText.setTextColor(ContextCompat.getColor(context,
                isNightMode ? R.color.download_guide_view_text_color_night :
                        R.color.download_guide_view_text_color));
        setBackgroundColor(ContextCompat.getColor(context,
                isNightMode ? R.color.download_guide_view_bg_color_night :
                        R.color.download_guide_view_bg_color));
    }

    /**
     * Returns animators that have not been started, with start delays measured from a common
     * start. The tip slides up in 0–200 ms, the grid grows by 0.8% in 100–300 ms, and the whole
     * view fades out in 175–375 ms. The view is not removed; dismiss does that.
     */
    public List<ObjectAnimator> getHideAnimators() {
        List<ObjectAnimator> animators = new ArrayList<>();
        ObjectAnimator gridAnimator = ObjectAnimator.ofPropertyValuesHolder(gridView,
                PropertyValuesHolder.ofFloat("scaleX", 1.0f, 1.008f),
                PropertyValuesHolder.ofFloat("scaleY", 1.0f, 1.008f));
        gridAnimator.setDuration(200);
        gridAnimator.setStartDelay(100);
        gridAnimator.setInterpolator(new FastOutLinearInInterpolator());
        ObjectAnimator tipAnimator = ObjectAnimator.ofFloat(tipView, "translationY",
                0f, -DensityUtils.dpToPx(120f));
        tipAnimator.setDuration(200);
        tipAnimator.setInterpolator(new FastOutLinearInInterpolator());
        ObjectAnimator selfAnimator = ObjectAnimator.ofFloat(this, "alpha", 1, 0);
        selfAnimator.setDuration(200);
        selfAnimator.setStartDelay(175);
        selfAnimator.setInterpolator(new LinearOutSlowInInterpolator());

        animators.add(gridAnimator);
        animators.add(tipAnimator);
        animators.add(selfAnimator);

        return animators;
    }

    /**
     * Mirror of the hide set. The view fades in over the first 75 ms, the grid scales from 99.2%
     * and fades in over 200 ms, and the tip slides down from -120dp during 75–625 ms. The view is
     * expected at alpha 0, as attachToWindow leaves it.
     */
    public List<ObjectAnimator> getShowAnimators() {
        List<ObjectAnimator> animators = new ArrayList<>();
        ObjectAnimator gridAnimator = ObjectAnimator.ofPropertyValuesHolder(gridView,
                PropertyValuesHolder.ofFloat("scaleX", 0.992f, 1.0f),
                PropertyValuesHolder.ofFloat("scaleY", 0.992f, 1.0f),
                PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f));
        gridAnimator.setDuration(200);
        gridAnimator.setInterpolator(new CubicBezierInterpolator(0.27, 0.5, 0.51, 0.85));
        ObjectAnimator tipAnimator = ObjectAnimator.ofFloat(tipView, "translationY",
                -DensityUtils.dpToPx(120f), 0f);
        tipAnimator.setDuration(550);
        tipAnimator.setStartDelay(75);
        tipAnimator.setInterpolator(new CubicBezierInterpolator(0.18, 0.89, 0.3, 1.22));
        ObjectAnimator selfAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        selfAnimator.setDuration(75);
        selfAnimator.setInterpolator(new CubicBezierInterpolator(0.32, 0.25, 0.63, 0.84));

        animators.add(gridAnimator);
        animators.add(tipAnimator);
        animators.add(selfAnimator);

        return animators;
    }

    /**
     * Does nothing if the view already has a parent, so repeated calls do not add it twice. The
     * top margin keeps it below the status bar, and the 172dp top padding pushes its content down
     * inside the decor view.
     */
    public void attachToWindow() {
        if (getParent() == null) {
            setPaddingRelative(0, (int) DensityUtils.dpToPx(172f), 0, 0);
            ViewGroup parent = (ViewGroup) ((Activity) context).getWindow().getDecorView();
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            layoutParams.topMargin = StatusBarUtils.getStatusBarHeight(context);
            parent.addView(this, layoutParams);
            // Starts transparent so it appears only when the show animators fade it in.
            setAlpha(0);
        }
    }

    /**
     * Reads the persisted flag, which defaults to true when never written; a true result also sets
     * the first-open flag for the default browser.
     */
    public boolean shouldShowGuide() {
        boolean show = KvPrefs.getBooleanValue("key_need_show", true);
        if (show) KvPrefs.setFirstOpenForDefaultBrowser(true);
        return show;
    }

    public void onConfigChanged(Configuration newConfig) {
        configuration = newConfig;
        updateVisibility();
    }

    /**
     * Writing false makes later shouldShowGuide calls return false. Both observers stay registered
     * until unregisterObservers is called.
     */
    public void dismiss() {
        LocaleUtils.removeFromParent(this);
        KvPrefs.putBooleanValue("key_need_show", false);
    }

    /**
     * Balances the two registrations in initViews; until then the data observer keeps calling
     * refreshSites.
     */
    public void unregisterObservers() {
        QuickLinksDataProvider.getInstance(context).unregisterObserver(dataObserver);
        ObserverManager.unregister(NightModeListener.class, this);
    }

    /**
     * Recomputes visibility at once instead of waiting for a configuration change.
     */
    public void setCanShow(boolean canShow) {
        this.canShow = canShow;
        updateVisibility();
    }

    public void reportShown() {
        reportClick("show");
    }

    public void setOnQuickLinkClickListener(QuickLinkListener quickLinkListener) {
        this.quickLinkListener = quickLinkListener;
    }

    public interface QuickLinkListener {
        void onSiteClick(View view);

        void onGotItClick(DownloadGuideView downloadGuideView);

        void onVisibilityChanged(boolean visible);
    }

    /**
     * Inner class, so it reads sites, nightMode and quickLinkListener from the enclosing view;
     * item ids are just positions.
     */
    public class SiteAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return sites.size();
        }

        @Override
        public Object getItem(int position) {
            return sites.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every view it recycles is a QuickLinkView created here, which is why the cast below
            // holds.
            if (convertView == null) {
                convertView = new QuickLinkView(context);
            }
            QuickLinkView quickLinkView = (QuickLinkView) convertView;
            quickLinkView.setSite(sites.get(position));
            quickLinkView.setNightMode(nightMode);
            // A new listener is set on each bind so a recycled view reports the item it now shows;
            // quickLinkListener is read at click time, so a listener set later still gets the
            // click.
            quickLinkView.getLogo().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (quickLinkListener != null) {
                        quickLinkListener.onSiteClick(quickLinkView);
                    }
                    reportIconClick();
                }
            });
            return convertView;
        }
    }
}
