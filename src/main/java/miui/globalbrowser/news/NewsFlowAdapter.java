/*
 * Shows a list of feed items of several view types, with each row's view holder built by
 * ViewHolderFactory and filled by FlowViewHolder. The adapter registers itself as its own click,
 * long-click and child-click listener, and passes those events on to two optional listener
 * interfaces set from outside. Night mode reaches the holders by rebinding every row. A
 * configuration change reaches them in two ways: by walking the visible layout positions, and by
 * handing the current configuration to each child as it attaches. A LoadMoreView footer is created
 * here and kept in step with night mode.
 */
package miui.globalbrowser.news;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.view.LoadMoreView;
import miui.globalbrowser.news.viewholder.FlowViewHolder;
import miui.globalbrowser.news.viewholder.ViewHolderFactory;

public class NewsFlowAdapter extends BaseMultiItemQuickAdapter<ListItem, FlowViewHolder>
        implements BaseQuickAdapter.OnItemClickListener, BaseQuickAdapter.OnItemLongClickListener,
        BaseQuickAdapter.OnItemChildClickListener, RecyclerView.OnChildAttachStateChangeListener {
    /**
     * Passed to every bind call; changing it through setNightMode rebinds all rows.
     */
    private boolean nightMode = false;

    private ItemActionListener itemActionListener;

    private ItemChildClickListener childClickListener;

    private LoadMoreView loadMoreView;

    private boolean cardStyle;

    /**
     * The adapter subscribes to its own click events so every tap goes through onItemClick,
     * onItemLongClick or onItemChildClick; cardStyle is stored for every holder that
     * onCreateDefViewHolder creates later.
     */
    public NewsFlowAdapter(Context context, List<ListItem> data, boolean cardStyle) {
        super(data);
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
        setOnItemChildClickListener(this);
        loadMoreView = new LoadMoreView(context);
        setLoadMoreView(loadMoreView);
        this.cardStyle = cardStyle;
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        // onConfigurationChanged only reaches holders that are visible when it runs, so a row that
        // scrolls in later picks up the current configuration here when it attaches.
        RecyclerView.ViewHolder holder = getRecyclerView().findContainingViewHolder(view);
        if (holder instanceof FlowViewHolder) {
            ((FlowViewHolder) holder).onConfigurationChanged(
                    getRecyclerView().getContext().getResources().getConfiguration());
        }
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
    }

    /**
     * 返回最上面和最下面Child View的Position
     *
     * @return int[0]为最上面Child View的Position; int[1]为最下面Child View的Position.
     */
    private int[] getVisiblePositions() {
        RecyclerView.LayoutManager layout = getRecyclerView().getLayoutManager();
        if (layout instanceof LinearLayoutManager) {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layout;
            int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
            int lastPosition = linearLayoutManager.findLastVisibleItemPosition();
            return new int[] {
                    firstPosition, lastPosition
            };
        }
        // {-1, -1} matches what LinearLayoutManager reports when no item is visible
        // (RecyclerView.NO_POSITION).
        return new int[] {
                -1, -1
        };
    }

    @Override
    protected void convert(FlowViewHolder holder, ListItem item) {
        holder.bind(item, nightMode);
        // Registering these child view ids makes taps on them reach onItemChildClick instead of
        // onItemClick.
        holder.addOnClickListener(R.id.youtube_download);
        holder.addOnClickListener(R.id.youtube_avatar);
    }

    public ItemChildClickListener getChildClickListener() {
        return childClickListener;
    }

    public ItemActionListener getItemActionListener() {
        return itemActionListener;
    }

    @Override
    public boolean onItemLongClick(BaseQuickAdapter adapter,
                                   View view, int position) {
        // Returning true consumes every long press, with no further action.
        return true;
    }

    @Override
    public void onItemChildClick(BaseQuickAdapter adapter, View view,
                                 int position) {
        ItemChildClickListener clickListener = this.getChildClickListener();
        if (clickListener != null) {
            clickListener.onItemChildClick(adapter, view, position);
        }
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view,
                            int position) {
        Log.d("NewsFlowAdapter", "onItemClick, position: " + position);
        // The click position does not count header views, while getItemViewType takes an adapter
        // position, so the header count is added back. For example, with one header view, click
        // position 0 reads the type at adapter position 1.
        int itemViewType = getItemViewType(getHeaderLayoutCount() + position);
        ItemActionListener actionListener = this.getItemActionListener();
        if (ListItem.ItemType.isHeaderType(itemViewType)) {
            if (actionListener != null) {
                actionListener.onHeaderClick();
            }
        } else if (ListItem.ItemType.isClickIgnoredType(itemViewType)) {
            // no card click callback for this type
        } else {
            if (actionListener != null) {
                // -1 for positionInCard because a whole-card click has no position inside the
                // card.
                actionListener.onCardClick(adapter, view, position, -1);
            }
        }
    }

    /**
     * 将新的Configuration应用到当前可见的Child View.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        int[] minMax = getVisiblePositions();
        for (int position = minMax[0]; position <= minMax[1]; position++) {
            // A position in the range may have no holder, or a holder of another class such as the
            // load-more footer; the instanceof check skips both, including null.
            RecyclerView.ViewHolder viewHolder = getRecyclerView().findViewHolderForLayoutPosition(position);
            if (viewHolder instanceof FlowViewHolder) {
                ((FlowViewHolder) viewHolder).onConfigurationChanged(newConfig);
            }
        }
    }

    @Override
    protected FlowViewHolder onCreateDefViewHolder(ViewGroup parent, int viewType) {
        FlowViewHolder vh = ViewHolderFactory.createViewHolder(parent, viewType, mLayoutInflater, cardStyle);
        RecyclerView.RecycledViewPool pool = getRecyclerView().getRecycledViewPool();
        // Runs for every holder created, not once per view type, and always on this RecyclerView's
        // own pool.
        ViewHolderFactory.registerType(pool, viewType);
        return vh;
    }

    @Override
    public void setNewData(List<ListItem> data) {
        // The current list is emptied before it is replaced, then load more is turned off when the
        // new data does not fill the page.
        if (!this.getData().isEmpty()) {
            this.getData().clear();
        }
        super.setNewData(data);
        disableLoadMoreIfNotFullPage();
    }

    public void onChannelChanged(ChannelInfo channelInfo) {
    }

    public void releaseHolder(RecyclerView.ViewHolder holder) {
        if (holder instanceof FlowViewHolder) {
            ((FlowViewHolder) holder).onDestroy();
        }
    }

    public void onVisibilityChanged(boolean visible) {
        if (!visible) {
            setSelectedPosition(-1);
        }
    }

    public void setChildClickListener(ItemChildClickListener childClickListener) {
        this.childClickListener = childClickListener;
    }

    public void setItemActionListener(ItemActionListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    public void setNightMode(boolean nightMode) {
        // Returns early so an unchanged mode does not cost a full notifyDataSetChanged.
        if (this.nightMode == nightMode) {
            return;
        }
        this.nightMode = nightMode;
        loadMoreView.setNightMode(nightMode);
        notifyDataSetChanged();
    }

    private void setSelectedPosition(int selectedPosition) {
    }

    /**
     * Receives header taps and card taps from onItemClick; positionInCard is -1 for taps on a
     * whole card.
     */
    public interface ItemActionListener {
        void onCardClick(BaseQuickAdapter adapter, View view, int position, int positionInCard);

        void onHeaderClick();
    }

    public interface ItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }
}
