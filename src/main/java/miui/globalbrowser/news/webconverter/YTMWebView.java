/*
 * WebView that draws only a fill colour and never its page content. Redraw requests through
 * `invalidate` and `postInvalidate` are dropped, so `setBgColor` is the only way here to trigger a
 * redraw. Web contents debugging is turned off for all WebViews in the process on API 19 and up.
 */
package miui.globalbrowser.news.webconverter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.webkit.WebView;

import miui.globalbrowser.common_business.enhancewebview.SafeWebView;

public class YTMWebView extends SafeWebView {
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(false);
        }
    }

    private int backgroundColor;

    public YTMWebView(Context context) {
        super(context);

    }

    // Only paints the background colour; the page content itself is never drawn.
    @SuppressLint("MissingSuperCall")
    @Override
    public void draw(Canvas canvas) {
        // A colour of 0 draws nothing at all, leaving whatever is behind the view.
        if (backgroundColor != 0) {
            canvas.drawColor(backgroundColor);
        }
    }

    @Override
    public void invalidate() {

    }

    @Override
    public void postInvalidate() {

    }

    public void setBgColor(int color) {
        backgroundColor = color;
        // Calls the superclass directly because this class's own `postInvalidate` does nothing.
        super.postInvalidate();
    }
}
