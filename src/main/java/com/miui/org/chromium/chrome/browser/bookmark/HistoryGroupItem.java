/*
 * A header view for one day's group of history rows, filled by BrowserHistoryFragment's adapter
 * and reused by it when the list recycles views.
 */
package com.miui.org.chromium.chrome.browser.bookmark;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.miui.org.chromium.chrome.R;

/**
 * The header of a group of history rows: its title and the expanded/collapsed indicator.
 */
class HistoryGroupItem extends LinearLayout {
    private int groupPosition;

    HistoryGroupItem(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.history_group_item, this);
    }

    void setGroupPosition(int position) {
        groupPosition = position;
    }
}
