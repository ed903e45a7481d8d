/*
 * Moves toolbar views for a mode number. Mode 2 slides the top view up by its own height and
 * strips the web view's parent padding. Mode 3 also hides the bottom view's parent, and any other
 * mode restores both. The top view is hidden by translation, not visibility, so it keeps its place
 * in the layout.
 */
package com.miui.org.chromium.chrome.browser.toolbar2;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.miui.org.chromium.chrome.browser.webview.MiView;

public class ToolbarMover implements ToolbarController.ModeListener {
    private View topView;
    private View bottomView;

    ToolbarMover(View topView, View bottomView) {
        this.topView = topView;
        this.bottomView = bottomView;
    }

    @Override
    public void onModeChanged(int mode, MiView view) {
        switch (mode) {
            case 2:
                hideTopBar(view);
                break;
            case 3:
                hideToolbar(view);
                break;
            default:
                showToolbar(view);
                break;
        }
    }

    protected void hideToolbar(MiView view) {
        hideTopBar(view);
        ((ViewGroup) bottomView.getParent()).setVisibility(View.GONE);
    }

    protected void showToolbar(MiView view) {
        topView.setTranslationY(0);
        if (view instanceof WebView) {
            View parent = (View)(((View)view).getParent());
            if (parent != null) {
                // The top padding comes back from view.getTopPadding(), but only when the MiView
                // is a WebView.
                parent.setPadding(0, view.getTopPadding(), 0, 0);
            }
        }
        ((ViewGroup) bottomView.getParent()).setVisibility(View.VISIBLE);
    }

    protected void hideTopBar(MiView view) {
        // The height is read at call time; before the first layout it is 0 and the bar does not
        // move.
        int height = topView.getHeight();
        topView.setTranslationY(-height);
        if (view == null) {
            return;
        }
        View parent = (View)(((View)view).getParent());
        if (parent == null) {
            return;
        }
        // Dropping the padding and making the view MATCH_PARENT lets the content fill the space
        // the slid-away top bar leaves.
        parent.setPadding(0, 0, 0, 0);
        ViewGroup.LayoutParams params = ((View)view).getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        ((View)view).setLayoutParams(params);
    }
}
