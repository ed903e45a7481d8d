/*
 * Plain data holder for one history record: an id, URL, title, creation time, last-visit time and
 * visit count. Each field is marked @Expose, so it is still included when Gson is configured to
 * serialize only annotated fields.
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync.history;

import com.google.gson.annotations.Expose;

import miui.globalbrowser.common.annotation.KeepAll;

@KeepAll
public class HistoryEntity {
    @Expose
    private long hId;
    @Expose
    private String href;
    @Expose
    private long createTime;
    @Expose
    private String name;
    @Expose
    private long lastVisitedTime;
    @Expose
    private int visits;

    /**
     * A no-argument constructor lets reflection-based code such as Gson create an empty instance
     * and fill the fields afterwards.
     */
    public HistoryEntity() {
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getHId() {
        return hId;
    }

    public String getHref() {
        return href;
    }

    public long getLastVisitedTime() {
        return this.lastVisitedTime;
    }

    public String getName() {
        return name;
    }

    public int getVisits() {
        return visits;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setHId(long hId) {
        this.hId = hId;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public void setLastVisitedTime(long lastVisitedTime) {
        this.lastVisitedTime = lastVisitedTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVisits(int visits) {
        this.visits = visits;
    }

    /**
     * The arguments are in the field order hId, href, createTime, name, lastVisitedTime, visits,
     * not the alphabetical order of the accessors.
     */
    public HistoryEntity(long hId, String href, long createTime, String name, long lastVisitedTime,
        int visits) {
        this.hId = hId;
        this.href = href;
        this.createTime = createTime;
        this.name = name;
        this.lastVisitedTime = lastVisitedTime;
        this.visits = visits;
    }
}
