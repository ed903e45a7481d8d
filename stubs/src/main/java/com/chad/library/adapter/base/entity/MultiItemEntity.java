// Stand-in for com.github.CymChad BaseRecyclerViewAdapterHelper 2.x (not served on Maven Central):
// only the members this app calls, written from its callers.
package com.chad.library.adapter.base.entity;

/** An item that tells which layout type it is shown with. */
public interface MultiItemEntity {
    int getItemType();
}
