/*
 * Runs a reading mode built from two WebViews. A visible reader view shows a bundled HTML page,
 * and a hidden background view loads each source page; a parser script in that page hands back the
 * title, content and next-page URL through the "readmode" bridge. enterReadingMode starts a
 * session: when the reader page finishes loading, it either appends the content it was given or
 * has the background view fetch the origin URL. The reader page's script then pulls later pages
 * through the "controller" bridge, which calls loadNextPage. appendPage escapes each result,
 * pushes it into the reader and records one bookmark entry per page, and mCanceled, set by
 * destroy, stops late callbacks.
 */
package com.miui.org.chromium.chrome.browser.readmode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mi.globalbrowser.mini.R;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.bookmark.DataController;

import java.util.ArrayList;

import miui.globalbrowser.common.util.JavaScriptUtils;
import miui.globalbrowser.common.util.ThreadUtils;

/**
 * Controller that loads reading mode pages and keeps a bookmark entry per page.
 */
public class ReadModeController {

    private static String TAG = "com.miui.org.chromium.chrome.browser.readmode.ReadModeController";

    private WebSettings.TextSize mTextSize;

    private String mOriginUrl;
    private String mOriginContent;
    private String mOriginTitle;
    /**
     * Raw title of the last appended page, compared with the next one so a repeated title is not
     * shown twice; cleared on each entry.
     */
    private String mPriviousTitle;
    /**
     * URL the background view loads on the next queryNextPage; null or empty means there is no
     * further page.
     */
    private String mNextUrl;
    private ReaderBrowserWebView mReaderView;

    private ReadModeBookMarksManager mReadModeBookMarksManager;
    private int mReadPages; // how many pages have been appended so far
    /**
     * Used as the page-number key into the bookmark manager and changed only by
     * updateCurrentReadPage.
     */
    private int mCurrentReadPage = 0; //current read page number;
    private Context mContext;
    private boolean mIsPrivateBrowsing;
    private BrowserWebViewFactory mFactory;
    /**
     * Set by cancelLoad and cleared only by enterReadingMode; the asynchronous paths check it
     * before touching a view.
     */
    private boolean mCanceled;
    private String mLoadingText;
    public interface OnReaderViewClickListener{
         void onReaderViewClicked();
    }
    private OnReaderViewClickListener mClickListener;

    public interface ReaderViewTitleObserver{
        void onReadingTitleChanged(String title);
    }

    private ArrayList<ReaderViewTitleObserver> mObservers;

    public ReadModeController(BrowserWebViewFactory factory, Context context,
                              boolean isPrivateBrowsing, WebSettings.TextSize textSize) {
        mFactory = factory;
        mContext = context;
        mIsPrivateBrowsing = isPrivateBrowsing;
        mTextSize = textSize;
        mReadModeBookMarksManager = new ReadModeBookMarksManager();
        // Read once here, since destroy nulls mContext; the reader page fetches it through
        // getLoadingText.
        mLoadingText = mContext.getResources().getString(R.string.readmode_page_loading);
        initReaderView();
    }


    /**
     * The reader view cannot navigate (ReadingClient blocks every URL), and its page reaches this
     * controller through the "controller" object. resumeTimers acts on the JavaScript timers
     * shared by all WebViews in the process.
     */
    private void initReaderView(){
        mReaderView = new ReaderBrowserWebView(mContext);
        mReaderView.setWebViewClient(new ReadingClient());
        mReaderView.setWebChromeClient(new ReadingChromeClient());
        ReadingJsInterface jsInterface = new ReadingJsInterface();
        mReaderView.addJavascriptInterface(jsInterface, "controller");
        mReaderView.resumeTimers();
    }

    /**
     * Looks up the bookmark entry for the page the reader page last reported; mCurrentReadPage is
     * 0 until the first report.
     */
    public ReadModeBookMarksInfo getCurrentReadPageInfo(){

        return mReadModeBookMarksManager.getReadModeBookMarksByPageNum(mCurrentReadPage);
    }

    public ReaderBrowserWebView getReaderView(){
        return mReaderView;
    }

    public boolean checkIsReadingTopPage(){
        // True for page 0 and page 1, so both the state before the first report and the first page
        // count as the top.
        return mCurrentReadPage>1?false:true;
    }

    public String getCurrentReadPageUrl(){
        return mReadModeBookMarksManager.getReadModeBookMarksByPageNum(mCurrentReadPage).getUrl() ;
    }

    /**
     * Entry point of reading mode.
     */
    public void enterReadingMode(String url, String title, String content ,String nextPage) {
        // Resets per-session state before anything loads. mReadPages starts at 0, so the first
        // appendPage raises it to 1 and adds no bookmark, because the origin page is registered
        // just below.
        mCanceled = false;
        mPriviousTitle = null;

        mReadPages = 0;
        mOriginUrl = url;
        mOriginContent = content;
        mOriginTitle = title;
        mNextUrl = nextPage;

        mReadModeBookMarksManager.addNewPage(mOriginTitle,mOriginUrl);

        if (null != mReaderView) {
            // Loading the bundled page triggers ReadingClient.onPageFinished, which supplies the
            // first page's content.
            mReaderView.loadUrl("file:///android_asset/readmode/ReadingMode.html");
        }
    }

    public void pageDown() {
        if (null != mReaderView) {
            mReaderView.pageDown(false);
        }
    }

    public void pageUp() {
        if (null != mReaderView) {
            mReaderView.pageUp(false);
        }
    }

    public void onPause(){
        // Calls resumeTimers rather than pausing the timers, so the shared JavaScript timers keep
        // running while only the individual views are paused.
        keepWebViewTimersRunning();
        if (null != mBackgroundView) {
            mBackgroundView.onPause();
        }
        if(null != mReaderView){
            mReaderView.onPause();
        }
    }

    public void onResume(){
        resumeWebViewTimers();

        if(null != mReaderView){
            mReaderView.onResume();
        }
        if (null != mBackgroundView) {
            mBackgroundView.onResume();
        }

    }

    private void keepWebViewTimersRunning(){
        if(null != mReaderView){
            mReaderView.resumeTimers();
        }
    }

    private void resumeWebViewTimers(){
        if(null != mReaderView){
            mReaderView.resumeTimers();
        }
    }


    public void destroy() {
        // Cancels first, so runnables already queued on the UI thread see mCanceled and stop
        // before the views are destroyed.
        cancelLoad();
        clearReaderViewTitleObservers();
        mClickListener = null;
        if (null != mBackgroundView) {
            mBackgroundView.destroy();
            mBackgroundView = null;
        }

        if(null != mReaderView) {
            // Detaches the reader view from its parent before destroying it, so the layout no
            // longer holds a destroyed view.
            ViewGroup parent = (ViewGroup)mReaderView.getParent();
            if(null != parent){
                parent.removeView(mReaderView);
            }
            mReaderView.destroy();
            mReaderView = null;
        }

        if(null != mReadModeBookMarksManager){
            mReadModeBookMarksManager.clearData();
            mReadModeBookMarksManager = null;
        }
        // With the context, factory and bookmark manager released, this controller cannot start
        // another session.
        mFactory = null;
        mContext = null;
    }

    // cancel current load
    private void cancelLoad() {
        mCanceled = true;
        if (null != mBackgroundView) {
            mBackgroundView.stopLoading();
        }
    }

    /**
     * @param title Title of page
     * @param content Content of page
     */
    private void appendPage(String title, String content,String url ,String next) {

        // Counted before the destroyed-view check, so the count includes pages delivered even when
        // none can be shown.
        mReadPages++;
        // Stored here so that the next queryNextPage loads the page after this one.
        mNextUrl = next;
        if (null == mReaderView || mReaderView.isDestroyed()) {
            return;
        }

        // Title and content are escaped because they are spliced into single-quoted JavaScript
        // string literals. An empty title becomes "", so setTitle still runs with an empty string.
        String processedTitle = processTitle(title);
        // A title equal, ignoring case, to the previous page's title is dropped, so consecutive
        // pages do not repeat a heading.
        if (null != processedTitle && processedTitle.equalsIgnoreCase(mPriviousTitle)) {
            processedTitle = null; // remove duplicate title
        }
        // Stores the raw title, not the escaped one, for the next comparison.
        mPriviousTitle = title;
        content = processContent(content);
        // appendPage() and setContent are functions of the bundled reader page; the title is set
        // after the content, in the same script.
        String cmd = "var contentHTML='" + content + "';appendPage();setContent(contentHTML);";

        if (processedTitle != null) {
            cmd += "var titleHTML='" + processedTitle + "';setTitle(titleHTML);";
        }
        // Only pages 2 and later add a bookmark, because the origin page was registered by
        // enterReadingMode. For example, the third delivered page makes mReadPages 3 and adds its
        // title and url.
        if(mReadPages>1) {
            mReadModeBookMarksManager.addNewPage(title, url);
        }

        JavaScriptUtils.executeJSCode(mReaderView, cmd);

        // With no next URL the loading indicator is hidden, since a further queryNextPage would
        // only append the last-page message.
        if(next==null || next.isEmpty()) {
            JavaScriptUtils.executeJSCode(mReaderView, "hideLoading();");
        }
    }

    public void setTheme(int bgColor, int color) {
        if (null != mReaderView) {
            mReaderView.setBackgroundColor(bgColor);

        }
    }

    public void setTextSize(WebSettings.TextSize textSize) {
        // Returns early when the size is unchanged. mTextSize is updated only while the reader
        // view exists.
        if(mTextSize == textSize)
            return;
        if (null == mReaderView) {
            return;
        }

        mTextSize = textSize;
        String sizeString = transformTextSizeToString(mTextSize);
        // Sends the same keyword the page reads through getTextSize at start-up.
        JavaScriptUtils.executeJSCode(mReaderView, "setTextSize('" + sizeString + "')");
    }

    /**
     * Maps WebView text sizes to keywords the reader page understands; NORMAL and any other value
     * give "normal".
     */
    private static String transformTextSizeToString(WebSettings.TextSize textSize) {
        String sizeString = "normal";
        switch (textSize) {
            case SMALLEST:
                sizeString = "smallest";
                break;
            case SMALLER:
                sizeString = "smaller";
                break;
            case LARGER:
                sizeString = "larger";
                break;
            case LARGEST:
                sizeString = "largest";
                break;
            default:
                break;
        }

        return sizeString;
    }

    private static String processText(String text) {
        // Backslashes are doubled first, so the backslashes added by the later escapes are not
        // doubled again. For example, a'b followed by a newline becomes a\'b\n, where the quote
        // and the newline are now two-character escapes.
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\t", "\\t");
    }
    private static String processTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            return "";
        }

        return processText(title);
    }
    private static String processContent(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }

        return processText(content);
    }

    private class ReadingClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true; // the reader view never navigates away from its own page
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The reader page is ready only at this point, so content is injected here. Without
            // given content, the origin URL is loaded in the background view and the parser's
            // callback supplies the first page; otherwise the given content is appended directly.
            if (TextUtils.isEmpty(mOriginContent)) {
                if (null == mBackgroundView) {
                    createBackgroundView();
                    // The factory can return null, in which case nothing is loaded.
                    if (null == mBackgroundView) {
                        return;
                    }
                }
                mBackgroundView.loadUrl(mOriginUrl);
            } else {
                appendPage(mOriginTitle, mOriginContent,mOriginUrl ,mNextUrl);
            }
        }
    }

    private class ReadingChromeClient extends WebChromeClient {

        public void onProgressChanged(WebView view, int progress) {

        }

    }


    public void setOnReaderViewClickListener(OnReaderViewClickListener clickListener){
        mClickListener = clickListener;
    }

    public void addReaderViewTitleObserver(ReaderViewTitleObserver o){
        // Observers are kept in insertion order, and the same one can be added twice; the list is
        // created lazily and dropped by destroy.
        if(null == mObservers){
            mObservers = new ArrayList<>();
        }
        mObservers.add(o);
    }

    private void clearReaderViewTitleObservers(){
        if(null != mObservers){
            mObservers.clear();
            mObservers = null;
        }
    }

    /**
     * Runs on the UI thread from updateCurrentReadPage, with the title of the new page's bookmark.
     */
    private void notifyReaderViewTitleChanged(String title){
        if(null != mObservers){
            for(ReaderViewTitleObserver o : mObservers){
                o.onReadingTitleChanged(title);
            }
        }
    }

    /**
     * The reader page's script calls these methods on a WebView bridge thread, not the UI thread,
     * so any work on views is posted to the UI thread. The posts cast mContext to Activity.
     */
    private final class ReadingJsInterface {
        @JavascriptInterface
        public void queryNextPage() {
            ((Activity)mContext).runOnUiThread(new ReadingDataRunnable());
        }

        /**
         * Scrolls the reader and then tells the click listener, both on the UI thread.
         */
        @JavascriptInterface
        public void pageUp() {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                public void run() {
                    ReadModeController.this.pageUp();
                    if(null != mClickListener){
                        mClickListener.onReaderViewClicked();
                    }
                }
            });
        }

        @JavascriptInterface
        public void pageDown() {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                public void run() {
                    ReadModeController.this.pageDown();
                    if(null != mClickListener){
                        mClickListener.onReaderViewClicked();
                    }
                }
            });
        }

        /**
         * Answers the script directly on the bridge thread with the current mTextSize keyword.
         */
        @JavascriptInterface
        public String getTextSize(){
            return transformTextSizeToString(mTextSize);
        }
        /**
         * The script receives the string "true" or "false".
         */
        @JavascriptInterface
        public String getIsNightMode(){
            return BrowserPreferences.getInstance().isNightReadMode()
                    ?"true":"false";
        }

        @JavascriptInterface
        public String getLoadingText(){
            return mLoadingText;
        }

        /**
         * A null page number counts as page 1. The number is parsed on the bridge thread, but
         * mCurrentReadPage changes only on the UI thread, only when it differs and only while the
         * bookmark manager exists. For example, "3" on page 2 sets page 3 and notifies observers
         * with page 3's title.
         */
        @JavascriptInterface
        public void updateCurrentReadPage(String pageNumber){
            int page = 1;
            if(null != pageNumber){
                page = Integer.parseInt(pageNumber);
            }

            final int fPage = page;
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(fPage != mCurrentReadPage && null != mReadModeBookMarksManager){
                        mCurrentReadPage = fPage;
                        notifyReaderViewTitleChanged(getCurrentReadPageInfo().getTitle());
                    }
                }
            });

        }

        @JavascriptInterface
        public void log(String log){
            Log.d(TAG, "ReadingJsInterface: "+log);
        }
    }

    /**
     * Hidden view that loads source pages for parsing; created on first need and reused for every
     * later page.
     */
    private WebView mBackgroundView;
    private void createBackgroundView(){
        // Uses the tab's private-browsing flag, and the parser script reports back through the
        // "readmode" object.
        mBackgroundView = mFactory.createWebView(mIsPrivateBrowsing);
        if (null == mBackgroundView) {
            return;
        }
        mBackgroundView.setWebViewClient(new BackgroundWebViewClient());
        mBackgroundView.setWebChromeClient(new BackgroundWebChromeClient());

        ReadModeJsApi readModeJsApi = new ReadModeJsApi();
        mBackgroundView.addJavascriptInterface(readModeJsApi, "readmode");
    }

    private class ReadingDataRunnable implements Runnable {
        @Override
        public void run() {
            loadNextPage();
        }
    }

    private void loadNextPage() {
        // Reached from queryNextPage on the UI thread.
        if(mCanceled) {
            return;
        }

        // With no next URL, the reader gets the last-page resource string through appendLastPage
        // instead of a new load.
        if(TextUtils.isEmpty(mNextUrl) && null != mReaderView){
            String cmd = "var contentHTML='"+
                    mContext.getResources().getString(R.string.readmode_reach_last_page)
                    + "';appendLastPage(contentHTML)";
            JavaScriptUtils.executeJSCode(mReaderView, cmd);
            return;
        }

        if (null == mBackgroundView){
            createBackgroundView();
            if(null == mBackgroundView){
                return;
            }
        }
        // The parser's callback for this load arrives in ReadModeJsApi, which appends the page.
        mBackgroundView.loadUrl(mNextUrl);
    }

    private class BackgroundWebViewClient extends WebViewClient {
        /**
         * Reset at every page start, so ReadModeHelper.prepare runs once per load even if
         * onPageFinished fires more than once.
         */
        private boolean mCheckedReadMode = false;
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            mCheckedReadMode = false;
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // After destroy, finished loads are ignored.
            if (mCanceled) {
                return;
            }
            if (!mCheckedReadMode) {
                mCheckedReadMode = true;
                ReadModeHelper.prepare(mBackgroundView);
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Private sessions record no history. URLs beginning with about: (checked ignoring
            // case) are skipped, and the view's original URL is stored rather than the final one.
            if(mIsPrivateBrowsing)
                return;
            String originUrl = view.getOriginalUrl();
            if (!TextUtils.isEmpty(originUrl) && !originUrl.regionMatches(true, 0, "about:", 0, 6)) {
                DataController.getInstance(mContext).updateVisitedHistory(originUrl);
            }
        }
    }

    private class BackgroundWebChromeClient extends WebChromeClient {
        public void onProgressChanged(WebView view, int progress) {
        }
    }

     // JS bridge called by the page parser running in the background view
        private class ReadModeJsApi {
            /**
             * Called by the parser on a bridge thread and handed to the UI thread. There the page
             * is appended with the background view's current URL, unless the session was canceled
             * or the view released in the meantime.
             */
            @JavascriptInterface
            public void onReadModeDataReady(String title, String content, final String nextpage) {
                final String fTitle = title;
                final String fContent = content;
                final String fNextPage = nextpage;

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!mCanceled && null != mBackgroundView) {
                            appendPage(fTitle, fContent, mBackgroundView.getUrl(),fNextPage);
                        }
                    }
                });
            }
        }

}
