/*
 * Shows a header and a grid of trending apps inside the suggestion list; the grid is filled by a
 * TrendingAppsAdapter and the header text comes from SuggestionStatus, which this view subscribes
 * to as a change listener.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.miui.org.chromium.chrome.R;

public class TrendingAppsView extends BaseSuggestionView implements SuggestionStatus.ChangeListener, AdapterView.OnItemClickListener {
    private TextView titleView;
    private GridView gridView;

    private TrendingAppsAdapter adapter;

    public TrendingAppsView(Context context) {
        super(context);
    }

    @Override
    public void setNightMode(boolean nightMode) {
        super.setNightMode(nightMode);
        // The background resource is looked up again so it follows the new mode, and the adapter
        // recolours its cells.
        setBackgroundResource(getBackgroundResource());
        titleView.setTextColor(ContextCompat.getColor(context, nightMode ? R.color.sw_header_text_color_night : R.color.sw_header_text_color_day));
        adapter.updateNightMode(nightMode);
    }

    @Override
    protected void setUp() {
        super.setUp();
        inflate(context, R.layout.suggestion_item_apps, this);
        titleView = (TextView) findViewById(R.id.header);
        gridView = (GridView) findViewById(R.id.grid);

        adapter = new TrendingAppsAdapter(context);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        // Registers before reading the status text, so later changes reach this view, and the
        // current text is applied straight away.
        SuggestionStatus.getInstance().addChangeListener(this);
        setTitle(SuggestionStatus.getInstance().getText());
    }

    public void setTitle(String s) {
        titleView.setText(s);
        // An empty or null title hides the header entirely instead of leaving a blank line.
        titleView.setVisibility(TextUtils.isEmpty(s) ? GONE
                : VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
}
