/*
 * Backs a grid of history chips. setItems copies the records in, and each row is a rounded text
 * view built in code. Whether a chip shows its delete mark is read from the attached
 * HistoryViewNoTitle when the chip is bound, so the chips change only when the adapter redraws. A
 * long press on any chip asks that view to enter edit state.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The history records shown as chips in HistoryViewNoTitle. A long press puts the view in edit
 * state, where each chip shows a delete mark.
 */
public class HistoryAdapter extends BaseAdapter {
    private final Context context;
    private final List<SuggestItem> items = new ArrayList<>();
    private HistoryViewNoTitle historyView;
    private boolean nightMode;
    private boolean incognito;

    public HistoryAdapter(Context context) {
        this.context = context;
    }

    public void setHistoryView(HistoryViewNoTitle view) {
        this.historyView = view;
    }

    public void setItems(List<SuggestItem> list) {
        // The records are copied, so later changes to the caller's list are not seen. A null list
        // clears the chips.
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        // Redraws so the chip colours follow the new mode.
        notifyDataSetChanged();
    }

    public void setIncognitoMode(boolean incognito) {
        this.incognito = incognito;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SuggestItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled view only when it is a text view. Every style below is applied again,
        // because a recycled chip may come from another row.
        TextView chip = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        SuggestItem item = getItem(position);
        boolean editing = historyView != null && historyView.isEditing();
        // A record without a title shows its address.
        String title = TextUtils.isEmpty(item.title) ? item.getUrl() : item.title;
        chip.setText(editing ? title + "  \u00d7" : title);
        chip.setSingleLine(true);
        chip.setEllipsize(TextUtils.TruncateAt.END);
        chip.setGravity(Gravity.CENTER);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        chip.setTextColor(nightMode ? Color.LTGRAY : Color.DKGRAY);
        // 12 dp and 6 dp converted to pixels and truncated; at density 3 these are 36 and 18. The
        // corner radius reuses the horizontal padding.
        int padH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        int padV = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, context.getResources().getDisplayMetrics());
        chip.setPadding(padH, padV, padH, padV);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(padH);
        background.setColor(nightMode ? Color.rgb(0x3a, 0x3a, 0x3a) : Color.rgb(0xee, 0xee, 0xee));
        chip.setBackground(background);
        chip.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (historyView != null) {
                    historyView.setEditState(true, true);
                }
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
        return chip;
    }
}
