/*
 * Holds a static cache of views inflated ahead of time, keyed by layout id, and a holder for one
 * handed-out view. The lifecycle runs preload to fill the cache, obtain to take views from it, and
 * removeCache to drop the unused rest.
 */
package miui.globalbrowser.common.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;

/**
 * Views inflated ahead of use, kept per layout id. preload fills the cache, obtain hands out a
 * cached view (or inflates a new one when none is left) and removeCache drops what is left. All
 * calls are made on the main thread.
 */
public class PreloadedView {
    /**
     * Each list is a FIFO queue of unattached views. The views stay here, with the context they
     * were inflated with, until obtain takes them or removeCache drops the list.
     */
    private static final SparseArray<LinkedList<View>> cache = new SparseArray<>();
    private final View view;

    /**
     * Only obtain creates instances.
     */
    private PreloadedView(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }

    /**
     * Inflates count views of the layout against parent (for its layout params, not attached).
     */
    public static void preload(Context context, int layoutId, ViewGroup parent, int count) {
        // The list is created on the first preload for a layout id; later preloads append to it.
        LinkedList<View> views = cache.get(layoutId);
        if (views == null) {
            views = new LinkedList<>();
            cache.put(layoutId, views);
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        // A count of 0 or less inflates nothing but still leaves an empty list in the cache.
        for (int i = 0; i < count; i++) {
            // Passing the parent with attach false gives the root view layout params of the
            // parent's type without adding it.
            views.add(inflater.inflate(layoutId, parent, false));
        }
    }

    /**
     * A preloaded view of the layout when one is left, otherwise a newly inflated one. With
     * attachToParent true the view is also added to parent.
     */
    public static PreloadedView obtain(Context context, int layoutId, ViewGroup parent, boolean attachToParent) {
        LinkedList<View> views = cache.get(layoutId);
        // Poll removes the head of the queue, so each cached view is handed out only once and an
        // empty queue gives null.
        View view = views != null ? views.poll() : null;
        if (view == null) {
            // The fallback inflates the same way as preload, so callers cannot tell a cached view
            // from a new one.
            view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }
        // The view is attached only when a parent is given; otherwise the caller must add it.
        if (attachToParent && parent != null) {
            parent.addView(view);
        }
        return new PreloadedView(view);
    }

    public static void removeCache(int layoutId) {
        // Views already handed out are unaffected; only the ones still cached are dropped.
        cache.remove(layoutId);
    }
}
