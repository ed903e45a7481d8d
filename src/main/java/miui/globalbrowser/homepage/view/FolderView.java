/*
 * Shows the sites inside one quick-link folder as a four-column popup grid that scales in from the
 * tapped tile and back out again. setFolderData fills the items list that backs ItemAdapter, show
 * adds this view to a container and runs the show animator, and hide runs the hide animator, whose
 * end posts onHideFinished to cache the edited list and detach the view. setClickLocation should
 * precede show so the scale pivot is the tapped tile, and setQuickLinksPage must precede long
 * presses, item taps and deletes, which call the page. In edit mode items show delete buttons, and
 * each deletion updates the page and the parent tile.
 */
package miui.globalbrowser.homepage.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.intent.BrowserLauncher;
import miui.globalbrowser.common_business.intent.IoThreadHelper;
import miui.globalbrowser.homepage.BrowserQuickLinksPage;
import miui.globalbrowser.homepage.HomeNavigator;
import miui.globalbrowser.homepage.R;
import miui.globalbrowser.homepage.link.SiteLinkResolver;
import miui.globalbrowser.homepage.provider.ServerSite;
import miui.globalbrowser.homepage.quicklinks.QuickLinksDataCrudHelper;

public class FolderView extends LinearLayout {

    private Context context;
    /**
     * showing turns true when show starts and false as soon as hide starts; hiding stays true from
     * hide until the next show and stops onTouchEvent from restarting the hide.
     */
    private boolean showing = false;
    private boolean hiding = false;
    private ValueAnimator showAnimator;
    private ValueAnimator hideAnimator;
    /**
     * Screen coordinates of the tapped tile's centre, used as the scale pivot by both animators.
     */
    private int clickX;
    private int clickY;
    private FrameLayout folderParent;
    private FrameLayout folderBackground;
    private LinearLayout folderLayout;
    private TextView titleView;
    private RecyclerView recyclerView;
    private ItemAdapter itemAdapter;
    private FrameLayout parentContainer;
    /**
     * Per-folder copy of the item list keyed by folder id, so deletions made while a folder was
     * open survive reopening; emptied by clearCache or reset(true).
     */
    private Map<String, List<ServerSite.SiteItem>> folderCache = new HashMap<>();
    /**
     * The same list instance is handed to ItemAdapter, so changing it and notifying the adapter
     * changes the grid.
     */
    private ArrayList<ServerSite.SiteItem> items = new ArrayList<>();
    private ServerSite site;
    private boolean inEditMode;
    private QuickLinkView quickLinkView;
    private BrowserQuickLinksPage quickLinksPage;
    /**
     * Main-looper handler for the delayed grid resize, the automatic hide and the hide completion.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as a field so show can cancel a completion still pending when the folder reopens within
     * the 50 ms delay.
     */
    private final Runnable hideFinishedRunnable = new Runnable() {
        @Override
        public void run() {
            onHideFinished();
        }
    };
    private boolean nightMode;
    private int screenSize;

    public FolderView(Context context) {
        this(context, null);
    }

    public FolderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FolderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    public boolean isShowing() {
        return showing;
    }

    public void setFolderData(boolean inEditMode, QuickLinkView quickLinkView, ServerSite site) {
        // A null site keeps all earlier state; a non-folder site is stored but the grid is not
        // refilled.
        if (site == null) {
            return;
        }
        this.quickLinkView = quickLinkView;
        this.inEditMode = inEditMode;
        this.site = site;
        if (!site.isFolder() || site.folder == null) {
            return;
        }
        // The first open caches the site's own list; later opens read the cache, which
        // onHideFinished replaces with a copy of the adapter data.
        if (!folderCache.containsKey(site.folder.folderId)) {
            items.clear();
            items.addAll(site.folder.sites);
            folderCache.put(site.folder.folderId, site.folder.sites);
        } else {
            items.clear();
            items.addAll(folderCache.get(site.folder.folderId));
        }
        // Rows round up and are capped at 3.5, so a long folder shows half a row as a scroll hint.
        // Example: 6 items give 2 rows; 15 items give 4, capped to 3.5.
        float row = (int) Math.ceil(items.size() / 4.0f);
        row = row < 3.5f ? row : 3.5f;
        recyclerView.getLayoutParams().height = (int) (getResources().getDimension(R.dimen.folder_item_height) * row);
        itemAdapter.notifyDataSetChanged();
        titleView.setText(site.folder.folderName);
        int itemSize = itemAdapter.getItemCount();
        // More than 12 items, three full rows, means the grid scrolls, so side padding and a
        // scrollbar are added.
        if (itemSize > 12) {
            int padding = (int) getResources().getDimension(R.dimen.quick_link_folder_padding);
            recyclerView.setPadding(padding, 0, padding, 0);
            recyclerView.setVerticalScrollBarEnabled(true);
        } else {
            recyclerView.setVerticalScrollBarEnabled(false);
        }
        // Only the first 12 positions, the ones visible at first, are reported here; the scroll
        // listener reports the rest.
        reportImpressions(0, itemSize > 12 ? 12 : itemSize);
    }

    public void applyNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        folderLayout.setBackgroundResource(nightMode ? R.drawable.bg_quick_link_folder_night : R.drawable.bg_quick_link_folder);
        titleView.setTextColor(getResources().getColor(nightMode ? R.color.quicklink_panel_title_night : R.color.quicklink_panel_title_normal));
        // Rebinding every row lets convert pick up the new night colors.
        itemAdapter.notifyDataSetChanged();
        tintScrollBar();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateFolderWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press outside folderLayout's horizontal or vertical edges starts the hide and is
        // consumed; a press on the strip between the grid's bottom and the panel's bottom is
        // consumed without closing.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float touchX = event.getX();
            float touchY = event.getY();
            if (touchX < folderLayout.getLeft() || touchX > folderLayout.getRight()) {
                if (!hiding) {
                    hide();
                }
                return true;
            }
            if (touchY < folderLayout.getTop() || touchY > folderLayout.getBottom()) {
                if (!hiding) {
                    hide();
                }
                return true;
            }
            if (touchY > recyclerView.getBottom() && touchY < folderLayout.getBottom()) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setClickLocation(View clickView) {
        if (clickView != null) {
            int[] locations = new int[2];
            clickView.getLocationOnScreen(locations);
            // Centre of the clicked view on screen; a 100 px wide tile at x 40 gives clickX 90.
            clickX = locations[0] + clickView.getWidth() / 2;
            clickY = locations[1] + clickView.getHeight() / 2;
        }
    }

    public void show(FrameLayout container) {
        this.parentContainer = container;
        // Ignored while the hide animation runs or when already showing, so repeated taps do not
        // restart the show.
        if (!hideAnimator.isRunning() && !showing) {
            hiding = false;
            // Cancels a pending onHideFinished, which would otherwise detach the view that is
            // being shown.
            handler.removeCallbacks(hideFinishedRunnable);
            // A view can have only one parent, so any earlier parent releases it first.
            if (getParent() != null) {
                ((ViewGroup) getParent()).removeView(this);
            }
            // Both -1 values are MATCH_PARENT, so the view covers the whole container and receives
            // the outside presses that close it.
            container.addView(this, -1, -1);
            showAnimator.start();
            showing = true;
        }
    }

    public void setQuickLinksPage(BrowserQuickLinksPage quickLinksPage) {
        this.quickLinksPage = quickLinksPage;
        updateFolderWidth();
    }

    public void clearCache() {
        folderCache.clear();
    }

    public void onHideFinished() {
        // Stores a copy of the adapter data so later changes to items do not alter the cached
        // list; needs site to be a folder.
        folderCache.put(site.folder.folderId, new ArrayList<>(itemAdapter.getData()));
        parentContainer.removeView(this);
    }

    public void hide() {
        // A hide while the show animation runs is dropped, as is a hide when not showing.
        if (showAnimator.isRunning() || !showing) {
            return;
        }
        hiding = true;
        hideAnimator.start();
        // Cleared at once, though the view stays attached until 50 ms after the hide animation
        // ends.
        showing = false;
        updateFolderState();
    }

    public void reset(boolean clearCache) {
        if (clearCache) {
            clearCache();
        }
        inEditMode = false;
    }

    private void updateFolderState() {
        // Recommended folders keep their state; other folders lose the recommended mark on their
        // tile and have the red dot cleared in storage.
        if (site.isFolderRec()) {
            return;
        }
        quickLinkView.setRecommended(false);
        clearSiteRedDot(site);
    }

    private void reportClickEvent(ServerSite.SiteItem item, int position) {
        if (item == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("position", String.valueOf(position));
        params.put("type", String.valueOf(item.siteType));
        Analytics.trackWithParams("click_speed_dial_file_site", params);
    }

    private void reportEditEvent(ServerSite.SiteItem item, int position) {
        if (item == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("position", String.valueOf(position));
        params.put("type", String.valueOf(item.siteType));
        Analytics.trackWithParams("edit_speed_dial_file_site", params);
    }

    /**
     * end is exclusive, and indices outside the current items list are skipped.
     */
    private void reportImpressions(int start, int end) {
        if (site == null || site.folder == null || items == null) {
            return;
        }
        int size = items.size();
        for (int i = start; i < end; i++) {
            if (i < 0 || i >= size) {
                continue;
            }
            ServerSite.SiteItem item = items.get(i);
            if (item == null) {
                continue;
            }
            Map<String, String> params = new HashMap<>();
            params.put("position", String.valueOf(i));
            params.put("type", String.valueOf(item.siteType));
            Analytics.trackWithParams("imp_speed_dial_file_site", params);
        }
    }

    private void updateFolderWidth() {
        // Uses the shorter screen side so the panel width is the same in portrait and landscape.
        // Example: a 1080x2340 screen with a 24 px margin gives 1080 - 48 = 1032 px.
        screenSize = Math.min(DensityUtils.getDisplayMetrics().widthPixels, DensityUtils.getDisplayMetrics().heightPixels);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) folderLayout.getLayoutParams();
        layoutParams.width = screenSize - getResources().getDimensionPixelOffset(R.dimen.quick_link_folder_margin) * 2;
        folderLayout.setLayoutParams(layoutParams);
    }

    // Tints the vertical scrollbar thumb through the hidden scroll cache.
    private void tintScrollBar() {
        try {
            Method method = View.class.getDeclaredMethod("getScrollCache");
            method.setAccessible(true);
            Object scrollCache = method.invoke(recyclerView);
            Field field = scrollCache.getClass().getField("scrollBar");
            Object scrollBar = field.get(scrollCache);
            Field field1 = scrollBar.getClass().getDeclaredField("mVerticalThumb");
            field1.setAccessible(true);
            Drawable drawable = (Drawable) field1.get(scrollBar);
            Drawable drawable1 = DrawableCompat.wrap(drawable);
            // Any reflection failure is caught and printed, leaving the default thumb in place.
            DrawableCompat.setTint(drawable, nightMode ? context.getResources().getColor(R.color.black) : context.getResources().getColor(R.color.folder_scroll_bar));
            field1.set(scrollBar, drawable1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearItemRedDot(ServerSite.SiteItem item) {
        // Only items flagged rec have a dot to clear; the flag is cleared in memory at once so the
        // next bind hides the dot, and storage is updated on the IO thread.
        if (!item.rec) {
            return;
        }
        item.rec = false;
        String siteId = item.siteId;
        IoThreadHelper.postToIoThread(new Runnable() {
            @Override
            public void run() {
                QuickLinksDataCrudHelper.clearRedPoint(context, siteId);
            }
        });
    }

    private void clearSiteRedDot(ServerSite site) {
        // The id is copied into a local before posting, so the IO task does not read the site
        // field later.
        String siteId = site.site_id;
        IoThreadHelper.postToIoThread(new Runnable() {
            @Override
            public void run() {
                QuickLinksDataCrudHelper.clearRedPoint(context, siteId);
            }
        });
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.fragment_folder_dialog, this);
        folderBackground = v.findViewById(R.id.folder_background);
        folderParent = v.findViewById(R.id.folder_parent);
        titleView = v.findViewById(R.id.quick_link_folder_title);
        // The title consumes every touch, so a press on it never reaches this view's onTouchEvent
        // and does not close the folder.
        titleView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        folderLayout = v.findViewById(R.id.linear_folder);
        recyclerView = v.findViewById(R.id.rv_folder);
        itemAdapter = new ItemAdapter(context, items);
        // Four columns, matching the division by 4 in the row calculations.
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        recyclerView.setAdapter(itemAdapter);
        recyclerView.getItemAnimator().setMoveDuration(250);
        recyclerView.getItemAnimator().setRemoveDuration(120);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Impressions are reported only when scrolling stops, and only for folders that
                // can scroll.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }
                if (itemAdapter.getItemCount() <= 12) {
                    return;
                }
                GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int startIndex = gridLayoutManager.findFirstVisibleItemPosition();
                int endIndex = gridLayoutManager.findLastVisibleItemPosition();
                reportImpressions(startIndex, endIndex);
            }
        });
        itemAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long press puts the page in edit mode, raises this view within its parent and
                // redraws every row with delete buttons.
                quickLinksPage.enterEditMode();
                bringToFront();
                inEditMode = true;
                itemAdapter.notifyDataSetChanged();
                return true;
            }
        });
        itemAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                ServerSite.SiteItem item = (ServerSite.SiteItem) itemAdapter.getItem(position);
                // Taps do nothing in edit mode. linkType 1 opens in the home controller and 2
                // through BrowserLauncher; any other type opens nothing, yet the click is still
                // reported and the folder still hides.
                if (item == null || inEditMode) {
                    return;
                }
                String link = SiteLinkResolver.resolve(item.linkUrl, getContext());
                if (item.linkType == 1) {
                    HomeNavigator.openUrl(quickLinksPage.getHomeController(), link);
                } else if (item.linkType == 2) {
                    BrowserLauncher.openLink(link, getContext());
                }
                reportClickEvent(item, position);
                clearItemRedDot(item);
                hide();
            }
        });
        itemAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Only clicks on a row's delete icon at a valid position are handled.
                if (view.getId() != R.id.iv_delete || position < 0 || position >= itemAdapter.getItemCount()) {
                    return;
                }
                ServerSite.SiteItem item = (ServerSite.SiteItem) itemAdapter.getItem(position);
                // The page records the removal and is flagged for refresh before the item leaves
                // the local list.
                quickLinksPage.addRemovedItem(site.folder.folderId, item);
                quickLinksPage.setNeedsRefresh(true);
                reportEditEvent(item, position);
                items.remove(position);
                itemAdapter.notifyItemRemoved(position);
                // Rebinding from the removed position to the end keeps later rows' positions
                // current.
                itemAdapter.notifyItemRangeChanged(position, itemAdapter.getItemCount());
                // The parent tile receives the same list instance the grid uses.
                quickLinkView.setFolderSites(items);
                int count = itemAdapter.getItemCount();
                // A count that is a multiple of 4 means a row has emptied; after 370 ms, the 120
                // ms remove plus 250 ms move animations, the grid shrinks. Example: 9 to 8 items
                // gives 2 rows. When one item remains, the folder hides after the same delay.
                if (count % 4 == 0) {
                    final int row = count / 4;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            float rowNum = row < 3.5f ? row : 3.5f;
                            recyclerView.getLayoutParams().height = (int) (getResources().getDimension(R.dimen.folder_item_height) * (rowNum));
                            itemAdapter.notifyDataSetChanged();
                        }
                    }, 370);
                } else if (count == 1) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hide();
                        }
                    }, 370);
                }
            }
        });
        // Scales and fades the panel from 0 to 1 around the tap point while fading in the
        // background; the pivot is set on every frame.
        showAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        showAnimator.setDuration(200);
        showAnimator.setTarget(this);
        showAnimator.setInterpolator(new DecelerateInterpolator());
        showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float animVal = (float) animator.getAnimatedValue();
                folderParent.setScaleX(animVal);
                folderParent.setScaleY(animVal);
                folderParent.setAlpha(animVal);
                folderParent.setPivotX(clickX);
                folderParent.setPivotY(clickY);
                folderBackground.setAlpha(animVal);
            }
        });
        hideAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
        hideAnimator.setDuration(200);
        hideAnimator.setTarget(this);
        hideAnimator.setInterpolator(new DecelerateInterpolator());
        hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float animVal = (float) animator.getAnimatedValue();
                folderParent.setScaleX(animVal);
                folderParent.setScaleY(animVal);
                folderParent.setAlpha(animVal);
                folderParent.setPivotX(clickX);
                folderParent.setPivotY(clickY);
                folderBackground.setAlpha(animVal);
            }
        });
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The 50 ms delay lets the last frame settle before the view is cached and
                // detached.
                handler.postDelayed(hideFinishedRunnable, 50);
            }
        });
    }

    /**
     * Binds rows from the shared items list and reads the outer nightMode and inEditMode, so
     * notifyDataSetChanged after either change restyles every row.
     */
    public class ItemAdapter extends BaseQuickAdapter<ServerSite.SiteItem, BaseViewHolder> {

        ItemAdapter(Context context, List<ServerSite.SiteItem> data) {
            super(R.layout.item_quick_link_folder, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, ServerSite.SiteItem item) {
            helper.setText(R.id.tv_folder_item_title, item.name);
            helper.setTextColor(R.id.tv_folder_item_title, getResources().getColor(nightMode ? R.color.quicklink_panel_title_night : R.color.quicklink_panel_title_normal));
            helper.setVisible(R.id.iv_delete, inEditMode);
            helper.setImageResource(R.id.iv_delete, nightMode ? R.drawable.ic_btn_inline_delete_light_night : R.drawable.ic_btn_inline_delete_light);
            helper.setImageResource(R.id.iv_reddot, nightMode ? R.drawable.red_dot_night : R.drawable.red_dot);
            // Registers the delete icon so its clicks reach the child click listener.
            helper.addOnClickListener(R.id.iv_delete);
            ImageView iconView = (ImageView) helper.getView(R.id.iv_folder_item_icon);
            if (nightMode) {
                iconView.setBackground(null);
                iconView.setColorFilter(Color.DKGRAY, PorterDuff.Mode.MULTIPLY);
            } else {
                iconView.setBackgroundResource(R.drawable.bg_quick_link_view);
                iconView.clearColorFilter();
            }
            ImageLoader.load(item.iconUrl, (ImageView) helper.getView(R.id.iv_folder_item_icon),
                    R.drawable.adx_background, -1, (int) DensityUtils.dp2px(4.0f));
            // The red dot shows only outside edit mode and only for items flagged rec.
            helper.setVisible(R.id.iv_reddot, !inEditMode && item.rec);
        }
    }
}
