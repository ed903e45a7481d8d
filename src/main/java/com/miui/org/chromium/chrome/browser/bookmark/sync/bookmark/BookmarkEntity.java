/*
 * Plain data carrier for one bookmark or folder exchanged with the user center, with no logic of
 * its own: every field is read and written only through its getter and setter pair. Each field
 * carries Gson's @Expose, so a Gson built to honor that annotation serializes and parses all ten
 * of them.
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync.bookmark;

import com.google.gson.annotations.Expose;

import miui.globalbrowser.common.annotation.KeepAll;

/**
 * A bookmark or folder as the user center sends and takes it; bmId is the local row's _id.
 */
@KeepAll
public class BookmarkEntity {
    /**
     * Kept as a long to match the provider's _id column.
     */
    @Expose
    private long bmId;
    @Expose
    private String name;
    @Expose
    private String href;
    @Expose
    private long createTime;
    @Expose
    private long updateTime;
    /**
     * Kept as an int rather than a boolean, as is deleted; a field missing from the parsed JSON
     * keeps its Java default, so it reads 0 here and null for name or href.
     */
    @Expose
    private int isFolder;
    @Expose
    private long parent;
    @Expose
    private long position;
    @Expose
    private int version;
    @Expose
    private int deleted;

    public long getBmId() {
        return bmId;
    }

    public void setBmId(long bmId) {
        this.bmId = bmId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getIsFolder() {
        return isFolder;
    }

    public void setIsFolder(int isFolder) {
        this.isFolder = isFolder;
    }

    public long getParent() {
        return parent;
    }

    public void setParent(long parent) {
        this.parent = parent;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }
}
