/*
 * Supplies the channel pages to a ViewPager and the tab strip, with one ChannelView per
 * ChannelInfo. Views are created lazily in instantiateItem through WebFeedView.WebFeedFactory and
 * cached by channel id. Because of that cache, destroyItem only detaches a view, and a later
 * instantiateItem reattaches the same instance with its state intact. The Builder must be given a
 * context and channels; the layout and listeners it holds are copied into the adapter and then
 * handed to each view as that view is created.
 */
package miui.globalbrowser.news;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.news.infoflow.NewInfoFlowLayout;
import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.view.CloudControlNewsChannelLayout;
import miui.globalbrowser.news.view.WebFeedView;

public class NewsPagerAdapter extends PagerAdapter implements CloudControlNewsChannelLayout.TabDataSource {
    private Context context;

    private NewInfoFlowLayout infoFlowLayout;
    private List<ChannelInfo> channels;
    /**
     * Keyed by ChannelInfo.id, so two channels with the same id share one view. Entries outlive
     * destroyItem and are removed only by destroyAllViews.
     */
    private Map<String, ChannelView> channelViews;
    private ChannelView.ItemClickListener itemClickListener;
    private ChannelView.PullListener pullListener;

    private boolean selectable;
    private boolean channelChanged = false;
    private ChannelInfo currentChannel;

    /**
     * Settings are read from the adapter fields when the view is created. After that, only
     * setSelectable pushes changes to views that already exist.
     */
    private ChannelView createChannelView(ChannelInfo channel) {
        ChannelView channelView = WebFeedView.WebFeedFactory.create(channel.id, context);
        channelView.setNewInfoFlowLayout(this.infoFlowLayout);
        channelView.bindChannel(channel);
        channelView.setOnItemClickListener(this.itemClickListener);
        channelView.setPullListener(this.pullListener);
        channelView.setChannelSelectable(this.selectable);
        return channelView;
    }



    @Override
    public void onSelected(int pos) {
    }

    private void setInfoFlowLayout(NewInfoFlowLayout layout) {
        this.infoFlowLayout = layout;
    }

    private void setItemClickListener(ChannelView.ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    private void setOptions(ChannelView.ChannelOptions options) {
    }

    private void setPullListener(ChannelView.PullListener listener) {
        this.pullListener = listener;
    }

    /**
     * The flag is stored for views created later and also applied to every cached view.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        for (Map.Entry<String, ChannelView> entry : this.channelViews.entrySet()) {
            entry.getValue().setChannelSelectable(selectable);
        }
    }

    /**
     * Returns null when the position is out of range or when that page has not been instantiated
     * yet.
     */
    public ChannelView getChannelView(int position) {
        if (position >= 0 && position < this.channels.size()) {
            ChannelInfo channel = this.channels.get(position);
            if (channel != null) {
                return this.channelViews.get(channel.id);
            }
        }
        return null;
    }

    /**
     * Each cached view gets onDestroy before the map is cleared. notifyDataSetChanged then makes
     * the pager ask getItemPosition, and instantiateItem builds fresh views.
     */
    public void destroyAllViews() {
        for (Map.Entry<String, ChannelView> entry : this.channelViews.entrySet()) {
            entry.getValue().onDestroy();
        }
        this.channelViews.clear();
        notifyDataSetChanged();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The ChannelView stays in channelViews, so it is detached here but not destroyed.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return this.channels.size();
    }

    /**
     * 对象的位置
     */
    @Override
    public int getItemPosition(Object object) {
        // The flag is consumed by the first call that receives a ChannelView. While it is set,
        // currentChannel must be non-null. Only the current channel's view is kept; any other
        // object gets POSITION_NONE, which makes the pager destroy it and instantiate it again.
        if (channelChanged && (object instanceof ChannelView)) {
            channelChanged = false;
            ChannelView channelView = (ChannelView) object;
            ChannelView current = channelViews.get(currentChannel.id);
            if (current != null && channelView == current) {
                return POSITION_UNCHANGED;
            }
        }
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position >= 0 && position < channels.size()) {
            ChannelInfo channel = channels.get(position);
            if (channel != null) {
                return channel.name;
            }
        }
        return "";
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Unlike getChannelView, this does no bounds check, so the position must be below
        // getCount.
        String channelId = this.channels.get(position).id;
        ChannelView channelView = this.channelViews.get(channelId);
        if (channelView == null) {
            channelView = createChannelView(this.channels.get(position));
            this.channelViews.put(channelId, channelView);
        }
        View view = (View) channelView;
        // A cached view may still be attached. addView rejects a child that already has a parent,
        // so the view is removed first.
        if (view.getParent() != null) {
            container.removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public int getType(int position) {
        // The TabDataSource answers below are defaults: type 0, null colours and titles, and no
        // red dot for any position.
        return 0;
    }

    @Override
    public String getSelectedNightColor(int position) {
        return null;
    }

    @Override
    public String getTitleNight(int position) {
        return null;
    }

    @Override
    public String getSelectedColor(int position) {
        return null;
    }

    @Override
    public boolean hasRedDot(int position) {
        return false;
    }

    /**
     * The list is copied, so later edits to the caller's list do not change getCount or the page
     * order.
     */
    private NewsPagerAdapter(Context context, List<ChannelInfo> channels) {
        this.context = context;
        this.channels = new ArrayList<>(channels);
        this.channelViews = new HashMap<>();
    }

    public static class Builder {
        private Context context;
        private List<ChannelInfo> channels;
        private NewInfoFlowLayout infoFlowLayout;
        private ChannelView.ItemClickListener itemClickListener;
        private ChannelView.PullListener pullListener;
        private ChannelView.ChannelOptions options;
        public NewsPagerAdapter build() {
            // Only context and channels are required. The infoFlowLayout and options fields have
            // no Builder setter, so they reach the adapter as null.
            if (context != null && channels != null) {
                NewsPagerAdapter newsPagerAdapter = new NewsPagerAdapter(context, channels);
                newsPagerAdapter.setInfoFlowLayout(infoFlowLayout);
                newsPagerAdapter.setItemClickListener(itemClickListener);
                newsPagerAdapter.setPullListener(pullListener);
                newsPagerAdapter.setOptions(options);
                return newsPagerAdapter;
            } else {
                throw new IllegalArgumentException("Parameter must be set a nonnull value");
            }
        }

        public Builder setChannels(List<ChannelInfo> channels) {
            this.channels = channels;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setItemClickListener(ChannelView.ItemClickListener itemClickListenerP) {
            this.itemClickListener = itemClickListenerP;
            return this;
        }

        public Builder setPullListener(ChannelView.PullListener pullListenerP) {
            this.pullListener = pullListenerP;
            return this;
        }
    }
}
