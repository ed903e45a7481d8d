// Stand-in for com.github.CymChad BaseRecyclerViewAdapterHelper 2.x (not served on Maven Central):
// only the members this app calls, written from its callers.
package com.chad.library.adapter.base.entity;

import java.io.Serializable;

/** A list entry that is either a section header (isHeader, header) or an item (t). */
public abstract class SectionMultiEntity<T> implements Serializable, MultiItemEntity {
    public boolean isHeader;
    public T t;
    public String header;

    public SectionMultiEntity(boolean isHeader, String header) {
        this.isHeader = isHeader;
        this.header = header;
        this.t = null;
    }

    public SectionMultiEntity(T t) {
        this.isHeader = false;
        this.header = null;
        this.t = t;
    }
}
