package com.miui.org.chromium.chrome.browser.bookmark.sync;

import java.util.List;

/**
 * One upload request: the entities it carries, the URL it goes to and its JSON body.
 */
public interface SyncPayload<T> {
    List<T> getEntities();

    String getDataType();

    String toJson();

    int getProtocolVersion();
}
