/*
 * Base adapter for the download lists; subclasses call its convert first and then fill their own
 * views. It keeps a selection-mode flag and a set of selected item ids shared with subclasses.
 * Entering or leaving the mode, clearing, or selecting all rebinds every row so convert shows or
 * hides the checkboxes, while select and deselect change only the set. Clicks and long clicks go
 * first to the external ItemActionListener, then to onItemAction. It also tracks screen
 * orientation so subclasses can react when it changes.
 */
package miui.globalbrowser.download;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import miui.globalbrowser.download2.DownloadItem;
import miui.globalbrowser.download2.ui.DownloadSelectable;

public class DownloadListRecycleAdapter extends BaseQuickAdapter<DownloadItem, BaseViewHolder> {
    protected boolean selectionMode = false;
    protected Set<Integer> selectedIds = new HashSet<>();
    protected Context context;
    private int orientation;


    protected DownloadListRecycleAdapter(Context context, int layoutId, List<DownloadItem> data) {
        super(layoutId, data);
        this.context = context;
        // Captured once here; handleConfigurationChange compares against this value to detect a
        // rotation.
        orientation = context.getResources().getConfiguration().orientation;
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                DownloadItem item = getItem(position);
                // With no listener set, clicks do nothing at all, since onItemAction is called
                // only inside this check.
                if (itemActionListener != null && item != null) {
                    itemActionListener.onItemClick(position, item, view);
                    onItemAction(view, item, true);
                }
            }
        });
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                DownloadItem item = getItem(position);
                if (itemActionListener != null && item != null) {
                    itemActionListener.onItemLongClick(position, item, view);
                    onItemAction(view, item, false);
                }
                // Returning true consumes the long click, so it does not also fire the click
                // listener.
                return true;
            }
        });
    }


    private DownloadSelectable.ItemActionListener itemActionListener;
    public void setItemActionListener(DownloadSelectable.ItemActionListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    /**
     * Like select, this does not notify the adapter; the caller must refresh rows itself if
     * needed.
     */
    public void deselect(int id){
        selectedIds.remove(id);
    }

    /**
     * Changes only the CheckBox found in the row view and forces it visible; selectedIds is not
     * touched here.
     */
    public void toggleCheckbox(View childView) {
        if (childView == null) {
            return;
        }
        View checkboxView = childView.findViewById(android.R.id.checkbox);
        if (checkboxView instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) checkboxView;
            checkBox.setVisibility(View.VISIBLE);
            checkBox.setChecked(!checkBox.isChecked());
        }
    }

    public void clearSelection() {
        selectedIds.clear();
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, DownloadItem item) {
        if (helper == null) {
            return;
        }

        CheckBox checkbox = helper.getView(android.R.id.checkbox);
        checkbox.setButtonDrawable(R.drawable.miui_support__btn_checkbox_light);
        checkbox.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // Outside selection mode every checkbox is unchecked, even if its id is still in
        // selectedIds.
        checkbox.setChecked(selectionMode && isSelected(item.getId()));
    }

    public String getItemTitle(DownloadItem item) {
        String fileName = item.getTitle();
        if (TextUtils.isEmpty(fileName)) {
            fileName = context.getString(R.string.download_unknown_title);
        }
        return fileName;
    }

    public boolean isSelected(int taskId) {
        return selectedIds.contains(taskId);
    }

    public List<DownloadItem> getSelectedItems() {
        List<DownloadItem> items = new ArrayList<>();
        for (DownloadItem item : getData()) {
            if (selectedIds.contains(item.getId())) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Compares counts only; with an empty list and no selection it returns true (0 == 0).
     */
    public boolean isAllSelected() {
        return selectedIds.size() == getData().size();
    }

    public void handleConfigurationChange(Configuration newConfig) {
        // The hook runs before the field is updated, and only when the orientation actually
        // differs, so repeated changes with the same orientation do nothing.
        if (orientation != newConfig.orientation) {
            // 屏幕方向变了
            onOrientationChanged(newConfig.orientation);
            orientation = newConfig.orientation;

        }
    }

    /**
     * Empty hook called by handleConfigurationChange; DownloadListVideoAdapter overrides it to
     * resize its covers.
     */
    public void onOrientationChanged(int newOrientation) {

    }

    public void onItemAction(View view, DownloadItem item, boolean click) {
        if (selectionMode) {
            // 当处于selectionMode时，点击列表项要切换item的check状态, 长按不用处理
            toggleCheckbox(view);
        } else if(click){
            // 处于非编辑状态下, 单击
            if (FileTypeUtils.isImageMimeType(item.getMimeType())) {
                // 如果是图片，需要展示图片浏览界面
                DownloadFileHelper.showImageGallery(context, getData(), item);
            } else {
                DownloadFileHelper.openFile(context, item);
            }
        }
    }

    public void enterSelectionMode() {
        if (!selectionMode) {
            selectionMode = true;
            notifyDataSetChanged();
        }

    }

    public void exitSelectionMode() {
        if (selectionMode) {
            // The flag is cleared before clearSelection, whose notifyDataSetChanged then rebinds
            // the rows with checkboxes hidden.
            selectionMode = false;
            clearSelection();
        }
    }

    /**
     * Adds every current item id and rebinds all rows; because selectedIds is a set, an id already
     * present is kept only once.
     */
    public void selectAll() {
        List<DownloadItem> items = getData();
        for (int i = 0; i < items.size(); i++) {
            selectedIds.add(items.get(i).getId());
        }
        notifyDataSetChanged();
    }

    public void select(int id) {
        selectedIds.add(id);
    }

}
