/*
 * Shows one home-page quick link tile: a rounded logo or a folder thumbnail, a title, an optional
 * red dot, an ad badge and a close button for edit mode. setSite fills the title and red dot
 * through setSiteTitle, then the logo through setSiteLogo. The logo comes from a built-in asset, a
 * server icon url loaded through ImageLoader, or, for user-added sites, an Rx favicon lookup that
 * falls back to a colored letter placeholder. Tiles whose favicon failed register with
 * ObserverManager and reload when onReceivedFavicon reports their url. redDotShown keeps the
 * intended red dot state so edit mode can hide the dot and restore it afterwards.
 */
package miui.globalbrowser.homepage.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import miui.globalbrowser.common.drawable.RoundedBitmapDrawable;
import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.util.PreloadedView;
import miui.globalbrowser.common_business.cache.ResourceCache;
import miui.globalbrowser.common_business.cache.CacheManager;
import miui.globalbrowser.common_business.transaction.Interface.IQuickLinkFaviconUpdated;
import miui.globalbrowser.common_business.transaction.runtime.ObserverManager;
import miui.globalbrowser.common_business.intent.UrlUtils;
import miui.globalbrowser.homepage.R;
import miui.globalbrowser.homepage.provider.QuickLinksDataProvider;
import miui.globalbrowser.homepage.provider.ServerSite;
import miui.globalbrowser.homepage.utils.QuicklinkUtils;
import miui.globalbrowser.homepage.util.LocalIconLoader;

public class QuickLinkView extends RelativeLayout implements IQuickLinkFaviconUpdated {
    /**
     * These static values are read from resources by the first instance's initViews and then
     * shared by every tile, so all tiles use the same duration, icon size and corner radius.
     */
    private static int animDuration;
    private static int iconSize;
    private static int cornerRadius;
    private static boolean resourcesLoaded;
    private boolean editMode;
    private Disposable loadTask;
    protected ImageView logoView;
    protected AppCompatImageView adIcon;
    /**
     * Url or asset key of the logo last requested for this tile; matching keys skip a reload when
     * the same site is bound again.
     */
    private String currentLogoKey;
    protected ImageView redDot;
    protected boolean report;
    protected ImageView closeButton;
    protected TextView titleView;
    protected TextView wordView;
    private ServerSite site;
    private boolean singleSite;
    private FolderThumbView folderThumb;
    /**
     * Remembers whether the red dot should show, apart from its current visibility, because edit
     * mode hides the dot without changing this flag.
     */
    private boolean redDotShown;

    // Background colors for letter placeholders, picked by the first character
    private static final @ColorRes int[] placeholderColors = {R.color.quick_link_view_bg_blue,
            R.color.quick_link_view_bg_orange, R.color.quick_link_view_bg_cyan,
            R.color.quick_link_view_bg_purple, R.color.quick_link_view_bg_green};

    public QuickLinkView(Context context) {
        super(context);
        initViews(context);
    }

    private void loadLogo(final String site, ImageView siteImgView, int defIcon){
        ImageLoader.load(site, siteImgView, defIcon, -1, cornerRadius);
    }

    /**
     * Fills an iconSize square with one of the five placeholder colors, chosen by the first
     * character's code modulo 5, e.g. "E" (69) gives 69 % 5 = 4, the green entry.
     */
    private Bitmap createPlaceholderBitmap(String word) {
        int color = placeholderColors[0];
        if (!TextUtils.isEmpty(word)) {
            char firstChar = word.charAt(0);
            color = ContextCompat.getColor(getContext(), placeholderColors[firstChar % placeholderColors.length]);
        }
        int w = iconSize;
        int h = iconSize;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static String getInitialLetter(String url) {
        String host = UrlUtils.getHost(url);
        if (TextUtils.isEmpty(host)) {
            return "";
        }
        if (host.startsWith("www.")) {
            host = host.substring(4);
        }
        return "" + Character.toUpperCase(host.charAt(0));
    }

    private void initViews(Context context) {
        // The item layout is inflated through PreloadedView and added as the single child, so
        // every findViewById below searches that inflated tree.
        View root = PreloadedView.obtain(context,
                R.layout.miui_quicklink_item, this, false).getView();
        addView(root, root.getLayoutParams());
        logoView = findViewById(R.id.logoIv);
        adIcon = findViewById(R.id.icon_img_ad);
        redDot = findViewById(R.id.iv_reddot);
        folderThumb = findViewById(R.id.folder_thumb_view);
        closeButton = findViewById(R.id.ib_close);
        // The close button carries this tile as its tag, so a shared click listener can find which
        // tile was tapped.
        closeButton.setTag(this);
        titleView = findViewById(R.id.title);
        wordView = findViewById(R.id.tv_word);
        // Guarded by a static flag so the resource lookups run only once per process, not once per
        // tile.
        if (!resourcesLoaded) {
            Resources res = context.getResources();
            animDuration = res.getInteger(R.integer.animation_duration);
            iconSize = res.getDimensionPixelSize(R.dimen.quicklink_icon_size);
            cornerRadius = res.getDimensionPixelSize(R.dimen.quick_icon_corner_radius);
            resourcesLoaded = true;
        }
    }

    private void showRedDotIfNeeded() {
        if (redDotShown) {
            redDot.setVisibility(View.VISIBLE);
        }
    }

    private void setLogoBitmap(ImageView logoIv, @Nullable Bitmap bitmap) {
        // A null bitmap leaves whatever image the view already shows.
        if (logoIv != null && bitmap != null) {
            logoIv.setImageDrawable(new RoundedBitmapDrawable(bitmap, cornerRadius));
        }
    }

    private void setRedDotVisible(boolean enabled) {
        if (enabled) {
            redDot.setVisibility(View.VISIBLE);
        } else {
            redDot.setVisibility(View.GONE);
        }
    }

    /**
     * Changes visibility and the remembered flag together, unlike setRedDotVisible, which edit
     * mode uses to hide the dot temporarily.
     */
    private void setRedDotState(boolean loadReddot) {
        setRedDotVisible(loadReddot);
        redDotShown = loadReddot;
    }

    // Urls whose icon failed to load and currently show a letter placeholder
    public static Set<String> failedSiteNames = new HashSet<>();

    private void setTypeUserSiteIcon(String url) {
        // Cancels any lookup still running for a previous url, so a late result cannot overwrite
        // the icon of the site now bound.
        if (this.loadTask != null && !loadTask.isDisposed()) {
            this.loadTask.dispose();
        }
        CacheManager cacheManager = CacheManager.getInstance();
        // Three cases by cache status: a cached success is shown at once, a cached failure goes
        // straight to the letter placeholder, and any other status starts an async lookup.
        ResourceCache.LoadStatus siteIconLoadStatus = cacheManager.getLoadStatus(url, Bitmap.class);
        if (siteIconLoadStatus == ResourceCache.LoadStatus.LoadedSuc) {
            Bitmap iconBitmap = cacheManager.get(url, Bitmap.class);
            setLogoBitmap(logoView, iconBitmap);
            // Once a real icon is shown the tile stops listening for favicon updates and leaves
            // the failed set.
            ObserverManager.unregister(IQuickLinkFaviconUpdated.class, this);
            failedSiteNames.remove(url);
            wordView.setVisibility(GONE);
        } else if (siteIconLoadStatus == ResourceCache.LoadStatus.LoadedFail) {
            String initialLetter = getInitialLetter(url);
            wordView.setText(initialLetter);
            wordView.setVisibility(VISIBLE);
            setLogoBitmap(logoView, createPlaceholderBitmap(initialLetter));
            // Registering here lets onReceivedFavicon retry this tile when a favicon for its url
            // arrives later.
            ObserverManager.register(IQuickLinkFaviconUpdated.class, this);
            failedSiteNames.add(url);
        } else {
            loadTask = QuicklinkUtils.getQuickLinkIconFromAllSource(getContext(), url)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Bitmap>() {
                        @Override
                        public void accept(Bitmap bitmap) throws Exception {
                            setLogoBitmap(logoView, bitmap);
                            ObserverManager.unregister(IQuickLinkFaviconUpdated.class, QuickLinkView.this);
                            failedSiteNames.remove(url);
                            wordView.setVisibility(GONE);
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            String initialLetter = getInitialLetter(url);
                            wordView.setText(initialLetter);
                            wordView.setVisibility(VISIBLE);
                            setLogoBitmap(logoView, createPlaceholderBitmap(initialLetter));
                            ObserverManager.register(IQuickLinkFaviconUpdated.class, QuickLinkView.this);
                            failedSiteNames.add(url);
                        }
                    });
        }
    }

    @Override
    public void onReceivedFavicon(String url) {
        if(site == null){
            return;
        }
        if(TextUtils.isEmpty(url)){
            return;
        }
        if(!url.equals(site.site.linkUrl)){
            return;
        }
        CacheManager cacheManager = CacheManager.getInstance();
        cacheManager.remove(url, Bitmap.class);
        setTypeUserSiteIcon(url);
    }

    public void showCloseButton() {
        // An empty slot has no site; entering edit mode hides the whole tile instead of showing a
        // close button.
        if (site == null) {
            setVisibility(View.INVISIBLE);
            return;
        }
        editMode = true;
        closeButton.setVisibility(View.VISIBLE);
        // The red dot is hidden while the close button shows; redDotShown is left as is so
        // hideCloseButton can restore it.
        setRedDotVisible(false);
        AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
        aa.setDuration(animDuration);
        aa.setInterpolator(new DecelerateInterpolator(1.6f));
        closeButton.startAnimation(aa);
    }

    public void hideCloseButton() {
        // Mirrors showCloseButton: an empty slot becomes visible again when edit mode ends.
        if (site == null) {
            setVisibility(View.VISIBLE);
            return;
        }
        editMode = false;
        // The fade-out runs only if the button was showing, so repeated calls do nothing.
        if (closeButton.getVisibility() == View.VISIBLE) {
            closeButton.setVisibility(View.GONE);
            showRedDotIfNeeded();
            AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
            aa.setDuration(animDuration);
            aa.setInterpolator(new DecelerateInterpolator(1.6f));
            closeButton.startAnimation(aa);
        }
    }

    public ImageView getLogo() {
        return logoView;
    }

    public ServerSite getSite() {
        return site;
    }

    public TextView getTitle() {
        return titleView;
    }

    /**
     * Overrides View.isInEditMode with this tile's own edit flag rather than the layout-editor
     * meaning.
     */
    @Override
    public boolean isInEditMode() {
        return this.editMode;
    }

    public boolean isReport() {
        return this.report;
    }

    public boolean isSingleSite() {
        return this.singleSite;
    }

    /**
     * One site shows as a plain logo with its name, more than one go to the folder thumbnail, and
     * an empty list only clears singleSite.
     */
    public void setFolderSites(ArrayList<ServerSite.SiteItem> sites) {
        if (sites == null) {
            return;
        }
        int siteSize = sites.size();
        if (siteSize == 1) {
            this.folderThumb.setVisibility(View.GONE);
            this.logoView.setVisibility(View.VISIBLE);
            ServerSite.SiteItem siteItem = sites.get(0);
            String logoUrl = siteItem.iconUrl;
            // The ad badge is hidden for non-CPI items but never turned on here.
            if (siteItem.siteType != ServerSite.SITE_TYPE_CPI) {
                adIcon.setVisibility(View.GONE);
            }
            // Reloads only when the icon url differs from the last one requested, avoiding a new
            // image load on rebinding.
            if (!TextUtils.equals(logoUrl, currentLogoKey)) {
                loadLogo(logoUrl, logoView, R.drawable.adx_background);
                currentLogoKey = logoUrl;
            }
            this.titleView.setText(sites.get(0).name);
            this.singleSite = true;
        } else if (siteSize > 1) {
            this.logoView.setVisibility(View.GONE);
            this.folderThumb.setVisibility(View.VISIBLE);
            this.folderThumb.bindSites(sites);
            this.singleSite = false;
        } else {
            this.singleSite = false;
        }
    }

    public void setLogoResource(ImageView logoView, int resId) {
        Bitmap decodeResource = BitmapFactory.decodeResource(getResources(), resId);
        setLogoBitmap(logoView, decodeResource);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Disposing on detach stops the favicon callbacks from touching a tile that has left the
        // window.
        if (this.loadTask != null && !loadTask.isDisposed()) {
            this.loadTask.dispose();
        }
    }

    public void setNightMode(boolean isNightMode) {
        if (isNightMode) {
            this.logoView .setBackground(null);
            this.logoView.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
            this.adIcon.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
            this.titleView.setTextColor(getResources().getColor(R.color.quicklink_panel_title_night));
            this.wordView.setTextColor(getResources().getColor(R.color.quicklink_panel_title_night));
            if (this.closeButton != null) {
                this.closeButton.setImageResource(R.drawable.ic_btn_inline_delete_light_night);
            }
            this.redDot.setImageResource(R.drawable.red_dot_night);
        } else {
            this.logoView.setBackgroundResource(R.drawable.bg_quick_link_view);
            this.logoView.clearColorFilter();
            this.adIcon.clearColorFilter();
            this.titleView.setTextColor(getResources().getColor(R.color.quicklink_panel_title_normal));
            this.wordView.setTextColor(getResources().getColor(R.color.white));
            if (this.closeButton != null) {
                this.closeButton.setImageResource(R.drawable.ic_btn_inline_delete_light);
            }
            this.redDot.setImageResource(R.drawable.red_dot);
        }
        this.folderThumb.setNightMode(isNightMode);
        // Night mode re-applies the red dot for recommended sites, setting it visible and
        // recording it in redDotShown.
        if (this.site != null && this.site.rec) {
            setRedDotState(true);
        }
    }

    public void setCloseBtnListener(OnClickListener onClickListener) {
        if (this.site != null) {
            this.closeButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * Returns early when the mode is unchanged. Expects a site to be bound, since it reads
     * site.allow_delete; tiles that disallow delete keep their close button and red dot as they
     * are.
     */
    public void setEditMode(boolean isEditMode) {
        if (this.editMode == isEditMode) {
            return;
        }
        this.editMode = isEditMode;
        if (isEditMode) {
            if (this.site.allow_delete) {
                this.closeButton.setVisibility(View.VISIBLE);
                setRedDotVisible(false);
            }
        } else if (this.site.allow_delete) {
            this.closeButton.setVisibility(View.GONE);
            showRedDotIfNeeded();
        }
    }

    public void setReport(boolean report) {
        this.report = report;
    }

    /**
     * Title is set before the logo; setSiteTitle also decides the red dot state.
     */
    public void setSite(ServerSite site) {
        this.site = site;
        setSiteTitle(site);
        setSiteLogo(site);
    }

    public void setSiteLogo(ServerSite site) {
        // from_type 0 marks server-provided sites and folders; any other value is handled as a
        // user-added site whose icon comes from setTypeUserSiteIcon.
        if (site.from_type == 0) {
            if (!site.isFolder()) {
                this.folderThumb.setVisibility(View.GONE);
                this.logoView.setVisibility(View.VISIBLE);
                String url;
                // A missing site item yields an empty url, which falls through to the default
                // drawable.
                if (site.isFolder() || site.site == null) {
                    url = "";
                } else {
                    url = site.site.iconUrl;
                }
                if (!TextUtils.isEmpty(url)) {
                    CacheManager cacheManager = CacheManager.getInstance();
                    if (QuickLinksDataProvider.isDefaultLink(url)) {
                        // Built-in links keep their icons in the app assets
                        String assetUri = "file:///android_asset/" + url;
                        Bitmap logo = cacheManager.get(assetUri, Bitmap.class);
                        if (logo != null) {
                            setLogoBitmap(logoView, logo);
                        } else {
                            Bitmap b = LocalIconLoader.load(getContext(), url);
                            if (b != null) {
                                setLogoBitmap(logoView, b);
                            } else {
                                setLogoResource(logoView, R.drawable.adx_background);
                            }
                        }
                        // Recorded even when the fallback drawable was used, so switching to a
                        // server url later still differs and reloads.
                        currentLogoKey = assetUri;
                    } else {
                        // The ad badge is visible only for CPI sites.
                        adIcon.setVisibility(site.site.siteType == ServerSite.SITE_TYPE_CPI ? View.VISIBLE : View.GONE);
                        // Skipped when this url was the last one requested; otherwise a cached
                        // bitmap is used directly and a miss goes to ImageLoader with the default
                        // drawable as placeholder.
                        if (!TextUtils.equals(url, currentLogoKey)) {
                            Bitmap logo = cacheManager.get(url, Bitmap.class);
                            if (logo != null) {
                                setLogoBitmap(logoView, logo);
                            } else {
                                loadLogo(url, logoView, R.drawable.adx_background);
                            }
                            currentLogoKey = url;
                        }
                    }
                } else {
                    setLogoResource(logoView, R.drawable.adx_background);
                }
            } else if (site.folder != null) {
                setFolderSites(site.folder.sites);
            }
        } else {
            // Clearing the key makes a later rebinding to a server icon reload even if it uses the
            // same url as before.
            currentLogoKey = "";
            setTypeUserSiteIcon(site.site.linkUrl);
        }
    }

    public void setSiteTitle(ServerSite site) {
        if (site.from_type == 0) {
            if (!site.isFolder() && site.site != null) {
                this.titleView.setText(site.site.name);
            } else if (site.isFolder() && site.folder != null) {
                this.titleView.setText(site.folder.folderName);
            }
            // A folder shows the red dot if it is recommended itself or if isFolderRec reports so;
            // otherwise the dot is cleared.
            if (site.rec || (site.isFolder() && site.isFolderRec())) {
                setRecommended(true);
            } else {
                setRedDotState(false);
            }
        } else {
            // User-added sites never change the red dot here.
            this.titleView.setText(site.site.name);
        }
    }

    public void setRecommended(boolean isRecommended) {
        if (isRecommended) {
            setRedDotState(true);
        } else {
            // Clearing site.rec keeps a later setNightMode from turning the dot back on for this
            // site.
            if (this.site != null) {
                this.site.rec = false;
            }
            setRedDotState(false);
        }
    }
}
