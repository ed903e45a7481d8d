/*
 * Linear layout manager that refuses vertical scrolling while the attached BaseQuickAdapter has no
 * data. The adapter must be passed in through attachAdapter or its alias bindAdapter, because the
 * manager keeps its own reference to it.
 */
package miui.globalbrowser.news.view;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical layout of a news list. It knows the list's adapter, so a list that only shows its
 * empty or loading page does not scroll.
 */
public class NFLinearLayoutManager extends LinearLayoutManager {
    private RecyclerView.Adapter<?> adapter;

    public NFLinearLayoutManager(Context context) {
        super(context);
    }

    /**
     * Null drops the adapter, so a destroyed list holds no reference to it.
     */
    public void attachAdapter(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean canScrollVertically() {
        // Only a BaseQuickAdapter is checked; with any other adapter, or none, scrolling follows
        // LinearLayoutManager. Only getData() counts, so headers or footers do not make the list
        // scrollable.
        if (adapter instanceof com.chad.library.adapter.base.BaseQuickAdapter
                && ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) adapter).getData().isEmpty()) {
            return false;
        }
        return super.canScrollVertically();
    }

    public void bindAdapter(RecyclerView.Adapter<?> adapter) {
        attachAdapter(adapter);
    }
}
