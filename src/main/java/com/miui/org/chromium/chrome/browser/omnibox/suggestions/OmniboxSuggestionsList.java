/*
 * A ListView for the address bar's suggestions that draws no divider between rows, takes no focus
 * itself and lets its rows take focus. It learns about its surroundings only through the Embedder
 * it is given. It sizes its width from the embedder's alignment view, then its anchor view, then a
 * view passed in by the caller.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.miui.org.chromium.chrome.browser.ActivityWindow;

/**
 * The list of suggestions shown under the address bar while the user types.
 */
public class OmniboxSuggestionsList extends ListView {

    /**
     * What the list needs from the bar that shows it.
     */
    public interface Embedder {
        boolean isEditing();

        ActivityWindow getWindowDelegate();

        /** The view the list hangs under. */
        View getAnchorView();

        boolean isTabletMode();

        /** The view the list lines up with sideways; null lines it up with the anchor. */
        View getAlignmentView();
    }

    /**
     * Fixed at construction; every width and state question goes through it.
     */
    private final Embedder embedder;

    public OmniboxSuggestionsList(Context context, Embedder embedder) {
        super(context);
        this.embedder = embedder;
        setDivider(null);
        // The list itself never holds focus, but focusable views inside its rows still can.
        setFocusable(false);
        setItemsCanFocus(true);
    }

    /**
     * The width the list takes: the alignment view's when there is one, else the anchor's.
     */
    int getDesiredWidth(View fallback) {
        View alignment = embedder.getAlignmentView();
        // A view not laid out yet reports width 0, so it is passed over for the next choice; e.g.
        // alignment width 0 and anchor width 720 gives 720.
        if (alignment != null && alignment.getWidth() > 0) {
            return alignment.getWidth();
        }
        View anchor = embedder.getAnchorView();
        if (anchor != null && anchor.getWidth() > 0) {
            return anchor.getWidth();
        }
        // The fallback must be non-null, and its width is returned even when it is 0.
        return fallback.getWidth();
    }
}
