package com.miui.org.chromium.chrome.browser.readmode;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.webview.MiWebView;

/**
 * {@link MiWebView} wrapper to simplify overriding some of the behaviors.
 */
public class BrowserWebView extends MiWebView {

    /**
     * Callback interface for this View to inform its creator about scroll changes.
     */
    public interface OnScrollChangedListener {
        /**
         * @param l Current horizontal scroll origin.
         * @param t Current vertical scroll origin.
         * @param oldl Previous horizontal scroll origin.
         * @param oldt Previous vertical scroll origin.
         */
        void onScrolled(int l, int t, int oldl, int oldt);
    }

    private WebChromeClient mChromeClient;

    private WebViewClient mViewClient;

    protected BrowserWebView.OnScrollChangedListener scrollListener;

    private int motionX;
    private int motionY;

    private boolean destroyed;

    public BrowserWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    @Override
    public void destroy() {
        // Removal happens before super.destroy(). destroyed becomes true only after
        // super.destroy() returns, so isDestroyed() is false while it runs.
        BrowserPreferences.getInstance().removeWebView(this);
        super.destroy();
        destroyed = true;
    }

    @Override
    public int getVisibleTitleHeight() {
        return 0; // no title bar
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the down event is recorded, in raw screen coordinates. The values persist until the
        // next down and are 0 before any touch.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            motionX = (int)ev.getRawX();
            motionY = (int)ev.getRawY();
        }
        return super.dispatchTouchEvent(ev);
    }

    public final int getMotionX() {
        return motionX;
    }

    public final int getMotionY() {
        return motionY;
    }

    @Override
    public WebChromeClient getWebChromeClient() {
        // Returns the client last passed to setWebChromeClient(), or null if none was set through
        // it.
        return mChromeClient;
    }

    @Override
    public WebViewClient getWebViewClient() {
        // Returns the client last passed to setWebViewClient(), or null if none was set through
        // it.
        return mViewClient;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only one listener is kept. It is called after the superclass has handled the scroll.
        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    @Override
    public void pauseTimers() {
        super.pauseTimers();
    }

    @Override
    public void resumeTimers() {
        super.resumeTimers();
    }

    /**
     * Register the interface to be called when scrolls occur.  Note that this will replace any
     * interface that has been previously set.
     *
     * @param l The interface to be notified when view scrolls.
     */
    public void setOnScrollChangedListener(BrowserWebView.OnScrollChangedListener l) {
        scrollListener = l;
    }

    @Override
    public void setWebChromeClient(final WebChromeClient client) {
        mChromeClient = client;
        super.setWebChromeClient(client);
    }

    @Override
    public void setWebViewClient(final WebViewClient client) {
        mViewClient = client;
        super.setWebViewClient(client);
    }

    public void setBottomBarStateChanged(boolean expandable) {
    }

    public void setIsCreatedByOpenWindow(boolean isCreated) {
    }

    @Override
    public boolean showContextMenuForChild(View originalView) {
        // Returning false means no context menu is opened for child views through this call.
        return false;
    }
}
