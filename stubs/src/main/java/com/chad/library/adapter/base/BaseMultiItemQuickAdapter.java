// Stand-in for com.github.CymChad BaseRecyclerViewAdapterHelper 2.x (not served on Maven Central):
// only the members this app calls, written from its callers.
package com.chad.library.adapter.base;

import com.chad.library.adapter.base.entity.MultiItemEntity;

import java.util.List;

/** An adapter whose items tell their view type (getItemType); subclasses create the holder of each type. */
public abstract class BaseMultiItemQuickAdapter<T extends MultiItemEntity, K extends BaseViewHolder>
        extends BaseQuickAdapter<T, K> {
    private static final int DEFAULT_VIEW_TYPE = -0xff;

    /**
     * Unlike the library, no per-type layouts are kept: mLayoutResId stays 0.
     */
    public BaseMultiItemQuickAdapter(List<T> data) {
        super(data);
    }

    @Override
    protected int getDefItemViewType(int position) {
        T item = mData.get(position);
        return item != null ? item.getItemType() : DEFAULT_VIEW_TYPE;
    }
}
