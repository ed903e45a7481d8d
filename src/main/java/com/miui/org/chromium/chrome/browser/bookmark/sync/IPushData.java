/*
 * Describes one push request, as queried and then sent by AbstractSyncModel.push().
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync;

import java.util.List;

/**
 * One push request: the entities it carries, where it goes and the JSON body it sends.
 */
public interface IPushData<T> {
    List<T> getData();

    String getPushUrl();

    String parseToJsonBody();

    int getPushType();
}
