/*
 * Full download list page built on the expandable section adapter. Calls that come in before the
 * view exists only change the items list or are ignored; once onViewCreated runs initAdapter and
 * sets viewReady, they are forwarded to the adapter. The page registers as a DownloadIdsHelper
 * observer to receive progress and red-dot events, and removes itself when the view is destroyed.
 * It also passes itself to the adapter as an ItemViewFinder, so the adapter can find row views by
 * position. The helper is told the page was hidden when the page leaves view while resumed, or
 * when it is paused while visible.
 */
package miui.globalbrowser.download2.ui;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import miui.globalbrowser.download.DownloadFileHelper;
import miui.globalbrowser.download.DownloadManagementExpandableListAdapter;
import miui.globalbrowser.download.R;
import miui.globalbrowser.download2.DownloadItem;
import miui.globalbrowser.download2.DownloadSection;
import miui.globalbrowser.download2.helper.DownloadIdsHelper;
import miui.globalbrowser.download2.widget.DownloadRefreshView;
import miui.globalbrowser.privatefolder.PrivateFolderActivity;
import miui.globalbrowser.privatefolder.PrivateFolderHelper;
import miui.globalbrowser.ui.widget.EasyRefreshLayout;

/**
 * Page listing all downloads.
 */
public class DownloadListPageImpl extends Fragment implements DownloadPage, EasyRefreshLayout.OnRefreshListener, DownloadIdsHelper.DownloadTaskObserver, DownloadManagementExpandableListAdapter.ItemViewFinder {
    /**
     * This list is the page's single source of rows. initAdapter hands it to the adapter, and
     * setData replaces the reference.
     */
    private List<DownloadItem> items = new ArrayList<>();
    private DownloadManagementExpandableListAdapter adapter;
    private EasyRefreshLayout refreshLayout;

    private RecyclerView recyclerView;
    private ItemActionListener actionListener;

    private boolean isViewReady() {
        return viewReady;
    }

    /**
     * This flag is true only between onViewCreated and onDestroyView. Every adapter call is
     * guarded by it, because the adapter is null until the first initAdapter.
     */
    private boolean viewReady = false;

    /**
     * This runs once per view creation, so each view gets a fresh adapter and one observer
     * registration, which onDestroyView balances.
     */
    private void initAdapter() {
        this.adapter = new DownloadManagementExpandableListAdapter(getActivity());
        DownloadIdsHelper.addObserver(this);
        this.adapter.setTasks(items);
        this.adapter.bindToRecyclerView(recyclerView);
        this.adapter.loadTopSites();
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The position refers to an adapter section, and header rows can have a null item.
                // Only sections that carry an item react to clicks.
                DownloadSection downloadSection = DownloadListPageImpl.this.adapter.getItem(position);
                if (downloadSection != null && downloadSection.item != null) {
                    if (actionListener != null) {
                        // When a listener is set, it is told about the click before the adapter
                        // handles it. Without a listener, the adapter still handles the click.
                        actionListener.onItemClick(position, downloadSection.item, view);
                        DownloadListPageImpl.this.adapter.onItemClicked(view, downloadSection.item);
                    } else {
                        DownloadListPageImpl.this.adapter.onItemClicked(view, downloadSection.item);
                    }
                    // Only completed downloads report their id to DownloadIdsHelper when clicked.
                    if (downloadSection.item.isCompleted()) {
                        DownloadIdsHelper.notifyItemClicked(downloadSection.item.getId());
                    }
                }
            }
        });
        adapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long press is consumed, returning true, only when a listener is set and the
                // position maps to an item. After the listener acts, the row view is redrawn.
                if (actionListener != null) {
                    DownloadSection downloadSection = DownloadListPageImpl.this.adapter.getItem(position);
                    if(downloadSection != null && downloadSection.item != null) {
                        actionListener.onItemLongClick(position, downloadSection.item, view);
                        DownloadListPageImpl.this.adapter.refreshItemView(view, downloadSection.item);
                        return true;

                    }
                }
                return false;
            }
        });

    }

    public static DownloadListPageImpl newInstance(Context context, Bundle args) {
        return (DownloadListPageImpl) DownloadListPageImpl.instantiate(context, DownloadListPageImpl.class.getName(), args);
    }

    @Override
    public void selectAll() {
        if (!isViewReady()) {
            return;
        }
        // After the selection changes, refreshList redraws the rows so every check mark updates.
        adapter.selectAll();
        adapter.refreshList();
    }

    @Override
    public View findItemView(int position) {
        // This depends on row views carrying their Integer position as a tag. findViewWithTag
        // returns null when no attached view has that tag.
        return recyclerView.findViewWithTag(position);
    }

    @Override
    public void selectItem(int id) {
        if (!isViewReady()) {
            return;
        }
        adapter.selectItem(id);
    }

    @Override
    public DownloadItem findItemById(int id) {
        // This works without a view and does a linear scan. It returns the first match, or null if
        // the id is absent.
        for (DownloadItem item : items) {
            if (id == item.getId()) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void removeItemById(int id) {
        // The iterator is used so the matching element can be removed during the loop. The break
        // stops after the first match, and notifyDataChanged reloads the adapter only if the view
        // is ready.
        Iterator<DownloadItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getId() == id) {
                iterator.remove();
                notifyDataChanged();
                break;
            }
        }
    }

    @Override
    public void addItem(DownloadItem item) {
        // A duplicate id is ignored. For example, adding an item whose id is already in the list
        // leaves the list and adapter unchanged.
        if (findItemById(item.getId()) == null) {
            items.add(item);
            notifyDataChanged();
        }
    }

    @Override
    public List<DownloadItem> getSelectedDataList() {
        if (!isViewReady()) {
            return null;
        }
        // This returns null, not an empty list, while the view is not ready, so callers must check
        // for null.
        return adapter.getSelectedTasks();
    }

    @Override
    public void finishRefresh() {
        refreshLayout.finishRefreshing();
        // The refreshing indicator is stopped first, and then the private folder is opened.
        PrivateFolderHelper.openPrivateFolder(getActivity());
    }

    @Override
    public void notifyDataChanged() {
        if (isViewReady()) {
            adapter.reloadItems();
        }
    }

    @Override
    public void enterEditMode() {
        if (!isViewReady()) {
            return;
        }
        adapter.enterEditMode();
    }

    @Override
    public void setData(List<DownloadItem> listData) {
        // The reference is kept even without a view, so a later initAdapter picks up this list
        // through setTasks(items).
        this.items = listData;
        if (isViewReady()) {
            adapter.setTasks(listData);
            notifyDataChanged();
        }
    }

    @Override
    public void onRedDotAdded(int id) {
        if (!isViewReady()) {
            return;
        }
        // A single id is wrapped in an array to reuse the bulk red-dot call. Passing this lets the
        // adapter find the row through findItemView.
        adapter.setReddotForItems(new Integer[]{id}, this, View.VISIBLE);
    }

    @Override
    public void insertItem(int index, DownloadItem item) {
        if (findItemById(item.getId()) == null) {
            // List.add throws IndexOutOfBoundsException unless index is between 0 and the current
            // size.
            items.add(index, item);
            notifyDataChanged();
        }
    }

    @Override
    public void removeItem(DownloadItem item) {
        removeItemById(item.getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.download_list_page2, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.downloadList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshLayout = (EasyRefreshLayout) view.findViewById(R.id.easy_layout);
        refreshLayout.setRefreshHeadView(new DownloadRefreshView(refreshLayout.getContext()));
        refreshLayout.setOnRefreshListener(this);
        // Pull-to-refresh ends in finishRefresh opening the private folder, so it is turned off
        // when the host is already PrivateFolderActivity.
        refreshLayout.setEnablePullToRefresh(!(getActivity() instanceof PrivateFolderActivity));
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The flag is cleared before anything else, so any later callbacks skip the adapter.
        // Removing the observer matches the addObserver in initAdapter.
        viewReady = false;
        refreshLayout.reset();
        DownloadIdsHelper.removeObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The helper is told only when this page was the visible one. If the page is nested, the
        // parent must also be visible. The two inner checks cannot both hold, so the helper is
        // notified at most once per pause.
        if (getUserVisibleHint()) {
            if (getParentFragment() != null && getParentFragment().getUserVisibleHint()) {
                DownloadIdsHelper.onPageHidden();
            }
            if (getParentFragment() == null) {
                DownloadIdsHelper.onPageHidden();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter must exist before viewReady becomes true. Otherwise a guarded call could
        // reach a null adapter.
        initAdapter();
        viewReady = true;
        // The empty view is attached to the RecyclerView's parent layout, which is shown when the
        // adapter has no rows.
        adapter.setEmptyView(R.layout.download_item_empty, (ViewGroup) recyclerView.getParent());
    }

    @Override
    public void deselectItem(int id) {
        if (!isViewReady()) {
            return;
        }
        adapter.deselectItem(id);
    }

    @Override
    public void deselectAll() {
        if (!isViewReady()) {
            return;
        }
        adapter.clearSelection();
        adapter.refreshList();
    }

    @Override
    public void updateItem(DownloadItem item) {
        if (!isViewReady()) {
            return;
        }
        // Passing this lets the adapter find the row view for the item by its position.
        adapter.updateTaskView(item, this);
    }

    @Override
    public void exitEditMode() {
        if (!isViewReady()) {
            return;
        }
        adapter.exitEditMode();
    }

    @Override
    public void onRedDotsCleared(Integer[] taskIds) {
        if (!isViewReady()) {
            return;
        }
        adapter.setReddotForItems(taskIds, this, View.GONE);
    }

    @Override
    public void onDownloadProgress(final int id, final int state, long totalSize, long currentSize, long speed) {
        if (!isViewReady()) {
            return;
        }
        // Progress only reaches visible rows while the view exists. Events that arrive earlier are
        // dropped, not queued.
        adapter.updateTaskState(id, state, totalSize, currentSize, speed, this);
    }

    @Override
    public boolean isItemSelected(int id) {
        if (!isViewReady()) {
            return false;
        }
        return adapter.isSelected(id);
    }

    @Override
    public boolean isAllSelected() {
        if (!isViewReady()) {
            return false;
        }
        return adapter.isAllSelected();
    }

    @Override
    public void setOnActionListener(ItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // The old hint has to be read before super changes it, so the visible-to-hidden transition
        // can be detected.
        final boolean wasVisible = getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // A "show" report is sent each time the page is marked visible, including repeated
            // true calls.
            DownloadFileHelper.reportPageOperation("show", getPageKey(), getActivity());
        }
        // Hiding while paused is already covered by onPause, so here the helper is told only when
        // a resumed page goes from visible to hidden.
        if (wasVisible && !isVisibleToUser && isResumed()) {    // hidden while resumed
            DownloadIdsHelper.onPageHidden();
        }
    }

    @Override
    public String getPageKey() {
        return "downloads";
    }

    @Override
    public Fragment asFragment() {
        return this;
    }
}
