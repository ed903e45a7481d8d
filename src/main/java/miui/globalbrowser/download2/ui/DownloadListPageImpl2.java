/*
 * Shared base for the category download pages. A subclass must override setupAdapter to choose a
 * layout manager and assign adapter, built over the protected items list and bound to
 * recyclerView. Once the view exists, list edits and selection calls go straight to the adapter.
 * Before the view exists, only setData, removeItemById and setOnActionListener have any effect,
 * and the rest return early or do nothing. Unlike the full list page, this class does not observe
 * DownloadIdsHelper, and its progress and update callbacks are empty.
 */
package miui.globalbrowser.download2.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.download.DownloadFileHelper;
import miui.globalbrowser.download.DownloadListRecycleAdapter;
import miui.globalbrowser.download.R;
import miui.globalbrowser.download2.DownloadItem;
import miui.globalbrowser.download2.widget.DownloadRefreshView;
import miui.globalbrowser.privatefolder.PrivateFolderActivity;
import miui.globalbrowser.privatefolder.PrivateFolderHelper;
import miui.globalbrowser.ui.widget.EasyRefreshLayout;

/**
 * Base page for the categorized download lists.
 */
public class DownloadListPageImpl2 extends Fragment implements DownloadPage, EasyRefreshLayout.OnRefreshListener {
    /**
     * The list is protected so that subclasses can pass it to their adapter's constructor in
     * setupAdapter.
     */
    protected List<DownloadItem> items = new ArrayList<>();
    protected DownloadListRecycleAdapter adapter;

    private EasyRefreshLayout refreshLayout;

    protected RecyclerView recyclerView;
    protected ItemActionListener actionListener;

    private boolean isViewReady() {
        return viewReady;
    }

    /**
     * This flag is set only after setupAdapter has assigned adapter, and cleared in onDestroyView.
     * It guards every adapter call.
     */
    protected boolean viewReady = false;

    // subclasses set the layout manager and create the adapter here
    protected void setupAdapter() {

    }

    @Override
    public void selectAll() {
        if (!isViewReady()) {
            return;
        }
        adapter.selectAll();
    }

    @Override
    public void selectItem(int id) {
        if(!isViewReady()) {
            return;
        }
        adapter.select(id);
    }

    @Override
    public DownloadItem findItemById(int id) {
        // This scan works without a view. It returns the first item with the id, or null.
        for(DownloadItem item:items) {
            if(id == item.getId()) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void removeItemById(int id) {
        for(DownloadItem item:items) {
            if(item.getId() == id) {
                // Removal goes through the adapter when the view exists, so the rows are notified.
                // Otherwise the list is edited directly. The break must follow at once, because
                // changing the list inside a for-each makes the next iteration throw
                // ConcurrentModificationException.
                int index = items.indexOf(item);
                if (isViewReady()) {
                    adapter.remove(index);
                } else {
                    items.remove(index);
                }
                break;
            }
        }
    }

    @Override
    public void addItem(DownloadItem item) {
        // This acts only while the view is ready and the id is not yet listed. A duplicate id or a
        // missing view leaves the data unchanged.
        if (isViewReady() && findItemById(item.getId()) == null) {
            adapter.addData(item);
        }
    }

    @Override
    public List<DownloadItem> getSelectedDataList() {
        if (!isViewReady()) {
            return null;
        }
        // This returns null, not an empty list, while the view is not ready.
        return adapter.getSelectedItems();
    }

    @Override
    public void finishRefresh() {
        refreshLayout.finishRefreshing();
        // The refreshing indicator is stopped, and then the private folder is opened.
        PrivateFolderHelper.openPrivateFolder(getActivity());
    }

    @Override
    public void notifyDataChanged() {
        if(isViewReady()) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void enterEditMode() {
        if(!isViewReady()) {
            return;
        }
        adapter.enterSelectionMode();
    }

    @Override
    public void setData(List<DownloadItem> listData) {
        // The reference is stored even without a view, because setupAdapter reads items when it
        // builds the adapter.
        this.items = listData;
        if(isViewReady()) {
            adapter.setNewData(listData);
        }
    }

    @Override
    public void insertItem(int index, DownloadItem item) {
        if(isViewReady() && findItemById(item.getId()) == null) {
            // The adapter inserts the item at the given index and notifies the rows. Before the
            // view exists, or for a duplicate id, nothing is inserted.
            adapter.addData(index, item);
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
        refreshLayout = (EasyRefreshLayout) view.findViewById(R.id.easy_layout);
        refreshLayout.setRefreshHeadView(new DownloadRefreshView(refreshLayout.getContext()));
        refreshLayout.setOnRefreshListener(this);
        // Pull-to-refresh is disabled when the page is hosted by PrivateFolderActivity.
        refreshLayout.setEnablePullToRefresh(!(getActivity() instanceof PrivateFolderActivity));
        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter reference is kept, but the cleared flag stops any further calls to it until
        // the next onViewCreated.
        viewReady = false;
        refreshLayout.reset();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters. setupAdapter must assign adapter before the flag is set and before
        // the next two lines use it. If a subclass does not assign it, this method throws a
        // NullPointerException.
        setupAdapter();
        viewReady = true;
        // The adapter receives the listener held at this moment. setOnActionListener only stores
        // the field.
        adapter.setItemActionListener(actionListener);
        adapter.setEmptyView(R.layout.download_item_empty, (ViewGroup) recyclerView.getParent());
    }

    @Override
    public void deselectItem(int id) {
        if (!isViewReady()) {
            return;
        }
        adapter.deselect(id);
    }

    @Override
    public void updateItem(DownloadItem item) {
    }

    @Override
    public void deselectAll() {
        if (!isViewReady()) {
            return;
        }
        adapter.clearSelection();
    }

    @Override
    public void exitEditMode() {
        if (!isViewReady()) {
            return;
        }
        adapter.exitSelectionMode();
    }

    @Override
    public void onDownloadProgress(final int id, final int state, long totalSize, long currentSize, long speed) {
    }

    @Override
    public void setOnActionListener(ItemActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The "show" report uses the subclass's page key, for example "video", and is sent
            // each time the page becomes visible.
            DownloadFileHelper.reportPageOperation("show", getPageKey(), getActivity());
        }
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
    public String getPageKey() {
        // The base key is empty. Each category subclass returns its own name instead.
        return "";
    }

    @Override
    public Fragment asFragment() {
        return this;
    }
}
