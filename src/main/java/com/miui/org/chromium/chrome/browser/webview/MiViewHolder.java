/*
 * Hosts one MiView in a frame layout and keeps a URL, title and saved state for it. Attaching a
 * view takes it from its previous holder, which keeps the URL the view was showing. In custom-view
 * mode, a stored URL that differs from the view's own is loaded when the view is attached or the
 * URL is set.
 */
package com.miui.org.chromium.chrome.browser.webview;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MiViewHolder extends FrameLayout {

    private MiView miView;
    private String url = null;
    private String title = null;
    public Bundle state;
    private boolean customView = false;

    public MiViewHolder(Context context, MiView miView) {
        super(context);
        this.miView = miView;
        attachMiView();
        applyTopPadding();
    }

    /**
     * Top padding comes from the view itself; with no view the padding is left unchanged.
     */
    private void applyTopPadding() {
        if (miView != null) {
            setPaddingRelative(0, miView.getTopPadding(), 0, 0);
        }
    }

    private void syncMiViewUrl() {
        if (getUrl() == null) {
            return;
        }
        // Loads only when custom-view mode is on and the view is a direct child here, and skips
        // the load when the view already shows that URL.
        if (isCustomView() && ((View)miView).getParent() == this) {
            if (!getUrl().equals(miView.getUrl())) {
                miView.loadUrl(getUrl());
            }
        }
    }

    public boolean isCustomView() {
        return customView;
    }

    public boolean isEmpty() {
        return miView == null;
    }

    public void attachMiView() {
        if (miView == null) {
            return;
        }
        View view = (View)miView;

        if (view.getParent() != this) {
            if (view.getParent() != null) {
                // Assumes any current parent is another MiViewHolder; other parents fail the cast.
                MiViewHolder parentMiViewHolder = (MiViewHolder) view.getParent();
                parentMiViewHolder.removeView(view);
                // The previous holder stores the view's URL, so its own getUrl still reports that
                // page after losing the view.
                parentMiViewHolder.setUrl(parentMiViewHolder.getMiView().getUrl());
            }

            addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            miView.setMiViewHolder(this);
            syncMiViewUrl();
        }
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public MiView getMiView() {
        return miView;
    }

    public Bundle getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setIsCustomView(boolean value) {
        customView = value;
    }

    /**
     * Only swaps the reference and padding; attachMiView must be called to add the view as a
     * child.
     */
    public void setMiView(MiView miView) {
        this.miView = miView;
        applyTopPadding();
    }

    public void setState(Bundle state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
        syncMiViewUrl();
    }
}
