/*
 * Hosts a web page in a BaseFragment by delegating to a WebViewController. onCreateView creates a
 * new controller through WebViewFactory, destroying any earlier one, and returns its view.
 * onViewCreated then loads the URL from the "web_view_url" argument, after reading its
 * "eh_swiperefresh" query parameter into the controller's WebViewState. Lifecycle callbacks
 * forward pause, resume and destroy, and the back key walks page history before the fragment gives
 * it up.
 */
package miui.globalbrowser.common_business.enhancewebview;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import miui.globalbrowser.common_business.fragment.BaseFragment;

public class EHWebViewFragment extends BaseFragment {
    protected WebViewController webViewController;

    @Override
    protected void onInvisible() {
        // Visibility changes pause or resume the page only while swipe refresh is enabled. onPause
        // and onResume below forward unconditionally.
        if (webViewController != null && webViewController.getToggles().isSwipeRefreshEnabled()) {
            webViewController.onPause();
        }
    }

    @Override
    protected void onVisible() {
        if (webViewController != null && webViewController.getToggles().isSwipeRefreshEnabled()) {
            webViewController.onResume();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view is recreated for the same fragment, the previous controller's WebView
        // would otherwise stay alive.
        if (webViewController != null) {
            webViewController.onDestroyWebView();
        }
        webViewController = WebViewFactory.create(getActivity());

        // Subclasses set up the fresh controller here, before its view is returned and before
        // onViewCreated loads any URL.
        initViews();

        return webViewController.getView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webViewController != null) {
            webViewController.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webViewController != null) {
            webViewController.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webViewController != null) {
            webViewController.onDestroyWebView();
        }
    }

    @Override
    public boolean shouldHandleBack() {
        // True tells the host that web history consumed the back press; false lets it fall
        // through.
        if (webViewController != null && webViewController.canGoBack()) {
            webViewController.goBack();
            return true;
        }
        return false;
    }

    protected void initViews() {
    }

    protected void applySwipeRefreshParam(String url) {
        Uri uri = null;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null only when Uri.parse threw; the toggles are then left untouched.
        if (uri == null) {
            return;
        }

        // Defaults to 1, so a URL without the parameter keeps refresh on. For example
        // "...?eh_swiperefresh=0" yields 0 and disables it, while "=abc" fails to parse and stays
        // 1.
        int swipeRefresh = parseIntParam(uri, "eh_swiperefresh", 1);

        webViewController.getToggles().setRefreshEnabled(swipeRefresh != 0);
    }

    protected WebViewController getWebViewController() {
        return webViewController;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadUrlFromArguments();
    }

    private void loadUrlFromArguments() {
        final Bundle args = getArguments();
        // A missing or empty argument loads nothing. webViewController is set because
        // onViewCreated follows onCreateView.
        if (args != null && !TextUtils.isEmpty(args.getString("web_view_url"))) {
            String url = args.getString("web_view_url");

            applySwipeRefreshParam(url);
            webViewController.loadUrl(url);
        }

    }

    private int parseIntParam(Uri uri, String key, int defaultVal) {
        int value = defaultVal;
        String text = null;
        try {
            text = uri.getQueryParameter(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(text)) {
            try {
                value = Integer.valueOf(text);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return value;
    }
}
