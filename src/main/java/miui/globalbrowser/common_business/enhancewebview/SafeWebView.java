package miui.globalbrowser.common_business.enhancewebview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewDebug;
import android.webkit.WebView;

import java.util.concurrent.LinkedBlockingQueue;

import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

/**
 * WebView whose url can be read from any thread; it also carries render process crash state used
 * by RenderProcessWebViewClient.
 */
public class SafeWebView extends WebView {
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean renderProcessGone;
    private int rpGoneCount = 0;

    public SafeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTheme(context);
    }

    public SafeWebView(Context context) {
        super(context);
        applyTheme(context);
    }

    public SafeWebView(Context context, AttributeSet attrs, int defStyleAttr,
                       boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        applyTheme(context);
    }

    /**
     * Re-applies the mode configured in {@link AppConfig} to the context once the WebView exists.
     *
     * @param context current context
     */
    private void applyTheme(Context context) {
        AppConfig appconfig = ServiceManager.getService(AppConfig.class);
        if (appconfig != null) {
            androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(appconfig.isNightReadMode() ? androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES : androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * RenderProcessWebViewClient calls this once per crash, before it checks the retry limit.
     */
    public void incrementRPGoneCount() {
        rpGoneCount += 1;
    }

    /**
     * The main-thread path returns super's value, which may be null. The off-thread path returns
     * "" for no page, and null if interrupted while waiting.
     */
    @Override
    @ViewDebug.ExportedProperty(category = "webview")
    public final String getUrl() {
        if (isMainThread()) {
            return super.getUrl();
        }

        // Off the main thread, read the url on the main looper and wait for it
        final LinkedBlockingQueue<String> urls = new LinkedBlockingQueue<>();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // LinkedBlockingQueue rejects null, hence getUrlFromSuper maps null to "".
                urls.add(getUrlFromSuper());
            }
        });
        try {
            return urls.take();
        } catch (Exception e) {
            return null;
        }
    }

    private String getUrlFromSuper() {
        String url = super.getUrl();
        if (url == null) {
            return "";
        }
        return url;
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * @return whether the render process is currently marked as gone
     */
    public boolean isRenderProcessGone() {
        return renderProcessGone;
    }

    /**
     * @return how often the render process has gone
     */
    public int getRPGoneCount() {
        return rpGoneCount;
    }

    /**
     * @param count new render process gone count
     */
    public void setRPGoneCount(int count) {
        this.rpGoneCount = count;
    }

    /**
     * @param renderProcessGone whether the render process is gone
     */
    public void setRenderProcessGone(boolean renderProcessGone) {
        this.renderProcessGone = renderProcessGone;
    }
}
