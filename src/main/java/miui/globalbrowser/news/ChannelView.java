/*
 * Defines the contract for one news channel page shown in the pager, together with the callbacks
 * it reports through and a shared RecyclerView view pool. The adapter casts every ChannelView to
 * View, so implementations must be Views. At creation the adapter calls setNewInfoFlowLayout,
 * bindChannel, the listener setters and setChannelSelectable in that order, and it calls onDestroy
 * when all pages are torn down.
 */
package miui.globalbrowser.news;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import miui.globalbrowser.news.infoflow.NewInfoFlowLayout;
import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.model.feed.ListItem;

public interface ChannelView {
    void bindChannel(ChannelInfo channel);

    void clearData();

    ChannelInfo getChannel();
    boolean goBack();

    // 频道被选中
    void onSelected();
    void onDestroy();

    void onPause();

    void onResume();

    void onDeselected();

    // 首次调用时加载首页数据
    void loadFirstPage();

    /**
     * The reason tells the page what triggered the refresh, using one of the RefreshReason values
     * such as LOAD_MORE or TRY_AGAIN.
     */
    void requestRefresh(RefreshReason reason, boolean forceReqeuest);
    void reload();

    void setNewInfoFlowLayout(NewInfoFlowLayout newInfoFlowLayout);

    void setOnItemClickListener(ItemClickListener itemClickListener);

    void setPullListener(PullListener pullListener);

    void setRecordTime(long j);

    void setChannelSelectable(boolean selectable);

    void showLoadingView(boolean show);

    public interface ChannelOptions {
    }

    public interface ItemClickListener {
        void onItemClick(ListItem listItem);
    }

    public interface PullListener {
        void onPullStateChanged(boolean enterPull);
    }

    public interface RefreshCallback {
        void onRefresh();
    }

    /**
     * As an interface field this pool is implicitly public static final, so every page's
     * RecyclerView that uses it shares one set of recycled holders across channels.
     */
    static RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool() {
        // Pooled item views may still be attached to an old parent; detach them before reuse.
        private void detachFromParent(RecyclerView.ViewHolder holder) {
            View view;
            // The assignment inside the condition reads itemView only after holder has been
            // checked for null.
            if (holder == null || (view = holder.itemView) == null) {
                return;
            }
            ViewGroup viewGroup = (ViewGroup) view.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(view);
            }
        }

        @Override
        public RecyclerView.ViewHolder getRecycledView(int viewType) {
            RecyclerView.ViewHolder viewHolder = super.getRecycledView(viewType);
            // The parent is cleared on the way out as well, because a holder put back by one list
            // can be handed to a different list.
            detachFromParent(viewHolder);
            return viewHolder;
        }

        @Override
        public void putRecycledView(RecyclerView.ViewHolder viewHolder) {
            // The holder is stored first and then detached, so a view that the pool keeps is never
            // left inside its last parent.
            super.putRecycledView(viewHolder);
            detachFromParent(viewHolder);
        }
    };
}
