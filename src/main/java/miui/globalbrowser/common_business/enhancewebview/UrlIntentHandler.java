/*
 * Decides which URLs the WebView loads itself and which are sent out of the browser as Android
 * intents.
 */
package miui.globalbrowser.common_business.enhancewebview;

import android.content.Intent;
import android.os.Message;
import android.webkit.WebView;

import java.net.URISyntaxException;

public class UrlIntentHandler implements WebViewCallback {
    @Override
    public boolean shouldOverrideUrl(WebView view, String url) {

        for (String scheme : WebViewController.SUPPORTED_SCHEMES) {
            if (url.startsWith(scheme)) {
                return false;
            }
        }

        Intent intent = null;
        try {
            // Any other scheme is parsed as an intent URI. A syntax error leaves intent null, and
            // the URL goes back to the WebView.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        if (intent != null) {
            // Web pages must not target explicit components
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // With both cleared, Android resolves the intent only by its action, data and
            // categories.
            intent.setComponent(null);
            intent.setSelector(null);
            try {
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // True even when no activity started, so the WebView never loads the raw URI itself.
            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return false;
    }

    @Override
    public void onPageReady(WebView view) {

    }

    @Override
    public void onPageClosed(WebView view) {

    }
}
