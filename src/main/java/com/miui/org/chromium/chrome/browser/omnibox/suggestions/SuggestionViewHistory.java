/*
 * Wraps a HistoryViewNoTitle in a suggestion row and serves as its ActionListener, forwarding
 * query, delete and clear actions to this row's own action listener. The row keeps the list of
 * records, and item clicks look a record up by position. In edit state the record is deleted;
 * otherwise it is selected as a query. Every state change (edit toggle, layout change, deletion)
 * binds the same list to the inner view again. setUp must run before the other methods, because
 * they all use historyView.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.util.List;

/**
 * The "history" row shown while the address bar is empty: past searches and opened addresses as
 * chips, with a clear button. A chip opens its address (or searches its phrase); in edit state
 * (long press) it deletes that record instead.
 */
public class SuggestionViewHistory extends BaseSuggestionView implements HistoryViewNoTitle.ActionListener {
    private HistoryViewNoTitle historyView;
    private List<SuggestItem> items;

    public SuggestionViewHistory(Context context) {
        super(context);
    }

    @Override
    protected void setUp() {
        historyView = new HistoryViewNoTitle(context);
        historyView.setOnActionListener(this);
        historyView.setItemClickListener(new HistoryViewNoTitle.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Ignores a position that no longer exists; e.g. with 3 items, position 3 does
                // nothing.
                if (items == null || position < 0 || position >= items.size()) {
                    return;
                }
                SuggestItem item = items.get(position);
                if (historyView.isEditing()) {
                    historyView.onItemDeleted(item);
                } else {
                    // Search records have an empty url, so their title becomes the query, while
                    // address records give their url; e.g. title "cats" with url "" gives "cats".
                    String query = TextUtils.isEmpty(item.getUrl()) ? item.title : item.getUrl();
                    historyView.onQuerySelected(query, null, null);
                }
            }
        });
        historyView.setOnEditStateChangedListener(new HistoryViewNoTitle.EditStateListener() {
            @Override
            public void onEditStateChanged(boolean editing) {
                // The same list is bound again so every chip is shown anew for the new edit state.
                historyView.setItems(items);
            }
        });
        addView(historyView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The records shown; the adapter keeps the list itself, so removals show at the next bind. */
    public void setItems(List<SuggestItem> items) {
        this.items = items;
        historyView.setItems(items);
    }

    /**
     * landscape is not read; binding again and requesting a layout let the chips fit the new
     * width.
     */
    public void updateLayout(boolean landscape) {
        historyView.setItems(items);
        requestLayout();
    }

    /** True when there is no record to show. */
    public boolean isEmpty() {
        return items == null || items.isEmpty();
    }

    @Override
    public void setNightMode(boolean nightMode) {
        super.setNightMode(nightMode);
        historyView.setNightMode(nightMode);
    }

    @Override
    public void setIncognitoMode(boolean mode) {
        super.setIncognitoMode(mode);
        historyView.setIncognitoMode(mode);
    }

    @Override
    public void onQuerySelected(String query, String url, String title) {
        if (actionListener != null) {
            actionListener.onQuerySelected(query, url, title);
        }
    }

    @Override
    public void onItemDeleted(Object suggestion) {
        if (actionListener != null) {
            actionListener.onItemDeleted(suggestion);
        }
        // Binding runs after the outer listener, so a record that listener removed from the shared
        // list disappears from the chips.
        historyView.setItems(items);
    }

    @Override
    public void onClearClicked() {
        if (actionListener != null) {
            actionListener.onClearClicked();
        }
    }
}
