/*
 * Runs a two-page search screen for a video channel: an input page with keyword suggestions, and a
 * result page with a paged list of videos. Typed text flows through an Rx chain
 * (YtmSearchTransformer, then YtmSearchFunction) into the HotWordAdapter suggestions. Every submit
 * path calls search(): the keyboard action, the button, a suggestion tap and retry. search()
 * switches pages and asks a YtmListLoader, backed by a YTMWebView placed under the other views, to
 * load results. The loader answers through onSuccess, onComplete and onError. These fill
 * SearchResultAdapter, drive its load-more state, or swap the empty view for a loading, no-result
 * or error view. Night mode is read once and chooses every color and drawable.
 */
package miui.globalbrowser.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.retrofit.ERROR;
import miui.globalbrowser.common.retrofit.error.ResponseThrowable;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.common.util.StatusBarUtils;
import miui.globalbrowser.common.util.ThreadUtils;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.theme.night.NightModeManager;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.common_business.ui.BasePermissionActivity;
import miui.globalbrowser.news.model.feed.ChannelInfo;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.model.feed.VideoListItem;
import miui.globalbrowser.news.login.YoutubeAccountActivity;
import miui.globalbrowser.news.login.YoutubeLoginActivity;
import miui.globalbrowser.news.login.YoutubeSignInChecker;
import miui.globalbrowser.news.utils.ChannelIdParser;
import miui.globalbrowser.news.view.InfoFlowLoadingView;
import miui.globalbrowser.news.view.LoadMoreView;
import miui.globalbrowser.news.view.NFLinearLayoutManager;
import miui.globalbrowser.news.view.NewsFlowEmptyView;
import miui.globalbrowser.news.view.ViewObservables;
import miui.globalbrowser.news.webconverter.BaseConverterPresenter;
import miui.globalbrowser.news.webconverter.YTMSearchView;
import miui.globalbrowser.news.webconverter.YTMWebView;
import miui.globalbrowser.news.webconverter.youtube.YtmListLoader;
import miui.globalbrowser.news.webconverter.youtube.YtmSearchFunction;
import miui.globalbrowser.news.webconverter.youtube.YtmSearchTransformer;

public class YTMSearchActivity extends BasePermissionActivity implements BaseConverterPresenter.Callback,
        BaseQuickAdapter.RequestLoadMoreListener, NewsFlowEmptyView.OnRefreshListener {
    /**
     * Holds the text-change subscription; it is disposed in onDestroy.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    /**
     * Read once when the activity is constructed; it is not updated while the activity is alive.
     */
    private boolean nightMode = NightModeManager.getInstance().isNightMode();

    private FrameLayout rootLayout;

    private View searchInputRoot;

    private View resultRoot;

    private YTMSearchView searchEdit;

    private RecyclerView hotWordsList;

    private HotWordAdapter hotWordAdapter;

    /**
     * Last keyboard state seen by the global layout listener, compared against on each pass so the
     * list is resized only when something changed.
     */
    private boolean keyboardVisible;

    /**
     * Bottom of the visible window frame at the last resize, in pixels.
     */
    private int keyboardBottom;

    private NFLinearLayoutManager layoutManager;

    private RecyclerView resultList;

    private SearchResultAdapter resultAdapter;

    private InfoFlowLoadingView loadingView;

    private ImageView loginButton;

    private TextView resultWordsText;

    private YtmListLoader searchPresenter;

    private YTMWebView webView;

    /**
     * Built from intent extras in parseIntent. Its url feeds the suggestion transformer and the
     * loader, and its id feeds the login screens.
     */
    private ChannelInfo channelInfo;

    /**
     * Page name for analytics. It starts from the intent extra and becomes "search_result" once
     * the user goes back from the results to the input page.
     */
    private String enterPage;

    /**
     * Built lazily on the first UNKNOWN error, then reused.
     */
    private ViewGroup emptyView;

    /**
     * Built lazily on the first network or parse error, then reused.
     */
    private NewsFlowEmptyView emptyFlowView;

    /**
     * Returns null in day mode, so setColorFilter removes any filter.
     */
    private ColorFilter createNightColorFilter(boolean nightMode) {
        if (nightMode) {
            return new ColorMatrixColorFilter(new ColorMatrix(ColorMatrices.DARKEN_MATRIX));
        } else {
            return null;
        }
    }

    private void parseIntent() {
        Intent i = getIntent();
        channelInfo = new ChannelInfo();
        channelInfo.id = i.getStringExtra("channel_id");
        channelInfo.url = i.getStringExtra("channel_url");
        channelInfo.logo = i.getStringExtra("channel_logo");
        // The type is a fixed value here, not read from the intent.
        channelInfo.type = 3;
        enterPage = i.getStringExtra("enter_page");
    }

    private void initSearchInput() {
        searchInputRoot = findViewById(R.id.ytm_search_input_root);
        // adjust board
        searchInputRoot.setPadding(searchInputRoot.getPaddingStart(),
                StatusBarUtils.getStatusBarHeight(this), searchInputRoot.getPaddingEnd(),
                searchInputRoot.getPaddingEnd());

        findViewById(R.id.ytm_search_input).setBackgroundResource(
                nightMode ? R.drawable.ytm_search_input_bg_night : R.drawable.ytm_search_input_bg);
        findViewById(R.id.ytm_search_input_logo).setBackgroundResource(nightMode ? R.drawable.ic_ytm_search_input_logo_night : R.drawable.ic_ytm_search_input_logo);

        searchEdit = findViewById(R.id.ytm_search_input_edit);
        searchEdit.setTextColor(ContextCompat.getColor(
                this, nightMode ? R.color.ytm_search_input_text_color_night : R.color.ytm_search_input_text_color));
        // A back event from the edit view is routed to onBackPressed.
        searchEdit.setCallback(this::onBackPressed);
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search action is consumed; any other action returns false and
            // gets default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(v.getText().toString(), "click_search");
                return true;
            } else {
                return false;
            }
        });
        searchEdit.requestFocus();

        hotWordsList = findViewById(R.id.ytm_search_hot_words);
        hotWordsList.setLayoutManager(new LinearLayoutManager(this));
        hotWordsList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // This runs at layout time, after hotWordAdapter has been assigned below. For
                // example, with 5 suggestions, items 0 to 3 get 20dp of bottom spacing and item 4
                // gets none.
                int position = parent.getChildAdapterPosition(view);
                // no spacing after the last item
                if (position == hotWordAdapter.getItemCount() - 1) {
                    outRect.set(0, 0, 0, 0);
                } else {
                    outRect.set(0, 0, 0, (int) DensityUtils.dpToPx(20f));
                }
            }
        });

        hotWordAdapter = new HotWordAdapter(R.layout.item_ytm_hot_word, nightMode);
        hotWordAdapter.bindToRecyclerView(hotWordsList);
        hotWordAdapter.setEnableLoadMore(false);
        hotWordAdapter.setOnItemClickListener((adapter, view, position) -> {
            // Ignores positions outside the current data, for example a click that arrives after
            // setNewData has shrunk the list.
            if (position < 0 || position >= adapter.getData().size()) {
                return;
            }
            String text = (String) adapter.getData().get(position);
            search(text, "click_suggestion");
        });

        ImageView searchBtn = findViewById(R.id.ytm_search_input_btn);
        searchBtn.setBackgroundResource(nightMode ? R.drawable.ytm_search_input_btn_bg_night : R.drawable.ytm_search_input_btn_bg);
        searchBtn.setImageResource(nightMode ? R.drawable.ic_ytm_search_input_btn_night : R.drawable.ic_ytm_search_input_btn);
        searchBtn.setOnClickListener(v -> {
            search(searchEdit.getText().toString(), "click_search");
        });

        // resize the hot word list when the keyboard shows or hides
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // The keyboard counts as shown when more than 200dp of the root lies below the visible
            // frame. For example, with root height 2000px, visible bottom 1200px and density 2:
            // 800px is greater than 400px, so the keyboard is visible, and a list with top 300px
            // gets height 900px.
            Rect outRect = new Rect();
            rootLayout.getWindowVisibleDisplayFrame(outRect);
            boolean isKeyboardVisible =
                    (rootLayout.getHeight() - outRect.bottom) > DensityUtils.dpToPx(200f);
            // requestLayout causes another global layout pass, so without this comparison the
            // listener would resize on every pass.
            if (isKeyboardVisible != keyboardVisible ||
                    outRect.bottom != keyboardBottom) {
                keyboardVisible = isKeyboardVisible;
                keyboardBottom = outRect.bottom;
                ViewGroup.LayoutParams layoutParams = hotWordsList.getLayoutParams();
                layoutParams.height = outRect.bottom - hotWordsList.getTop();
                hotWordsList.requestLayout();
            }
        });

        // Each text change becomes a suggestion result for this channel's url, delivered on the
        // main thread. The empty error handler stops the error from being rethrown; as Rx
        // requires, the stream ends after any error.
        disposables.add(ViewObservables.textChanges(searchEdit)
                .compose(new YtmSearchTransformer(channelInfo.url))
                .map(new YtmSearchFunction())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .unsubscribeOn(io.reactivex.schedulers.Schedulers.io())
                .onTerminateDetach()
                .subscribe(searchResult -> {
                    // The keyword must be set before the new data, because the rebind uses it to
                    // highlight the match.
                    hotWordAdapter.setKeyword(searchResult.getQuery());
                    hotWordAdapter.setNewData(searchResult.getSuggestions());
                }, error -> {
                }));
    }

    private void initResultView() {
        webView = new YTMWebView(this);
        webView.setBgColor(ContextCompat.getColor(
                this, nightMode ? R.color.ytm_search_page_bg_night : R.color.white));
        // Inserted at index 0, so the web view sits beneath the input and result pages in the
        // FrameLayout; it serves as the loader's source.
        rootLayout.addView(webView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        resultRoot = findViewById(R.id.ytm_search_result_root);
        // add board
        resultRoot.setPadding(resultRoot.getPaddingStart(),
                StatusBarUtils.getStatusBarHeight(this), resultRoot.getPaddingEnd(),
                resultRoot.getPaddingEnd());

        resultList = findViewById(R.id.ytm_search_result);
        layoutManager = new NFLinearLayoutManager(this);
        resultList.setLayoutManager(layoutManager);

        resultAdapter = new SearchResultAdapter(R.layout.item_youtube_detail_rcmd, nightMode);
        resultAdapter.bindToRecyclerView(resultList);
        resultAdapter.setEnableLoadMore(false);
        resultAdapter.setOnLoadMoreListener(YTMSearchActivity.this, resultList);
        resultAdapter.setOnItemClickListener((adapter, v1, pos) -> {
            ChannelIdParser.openItem(
                    this, (ListItem) adapter.getItem(pos), true, channelInfo, "search_result");
        });

        // The layout manager keeps this adapter until onDestroy detaches it.
        layoutManager.attachAdapter(resultAdapter);

        LoadMoreView loadMoreView = new LoadMoreView(this);
        resultAdapter.setLoadMoreView(loadMoreView);
        loadMoreView.setNightMode(nightMode);

        loadingView = new InfoFlowLoadingView(this);
        // The loading view doubles as the empty view, so it shows while the result list has no
        // data.
        resultAdapter.setEmptyView(loadingView);
        loadingView.setNightMode(nightMode);

        findViewById(R.id.divider).setBackgroundResource(
                nightMode ? R.drawable.web_feed_divider_night : R.drawable.web_feed_divider);

        loginButton = findViewById(R.id.ytm_search_result_login);
        loginButton.setOnClickListener(v1 -> {
            // With the sign-in cookie present, the tap opens the account page; without it, the tap
            // records a sign-in click and opens login.
            if (YoutubeSignInChecker.hasSidCookie()) {
                YoutubeAccountActivity.start(v1.getContext(), "youtube_top_bar", channelInfo.id);
            } else {
                YoutubeLoginActivity.reportSignInEvent("click", "youtube_top_bar", channelInfo.id);
                YoutubeLoginActivity.start(v1.getContext(), "youtube_top_bar", channelInfo.id);
            }
        });
        loginButton.setColorFilter(createNightColorFilter(nightMode));

        ImageView resultSearchBtn = findViewById(R.id.ytm_search_result_btn);
        resultSearchBtn.setImageResource(
                nightMode ? R.drawable.ic_ytb_search_night : R.drawable.ic_ytb_search);

        resultWordsText = findViewById(R.id.ytm_search_result_words);
        resultWordsText.setTextColor(ContextCompat.getColor(
                this, nightMode ? R.color.ytm_search_input_text_color_night : R.color.ytm_search_input_text_color));
        resultWordsText.setBackgroundResource(nightMode ? R.color.ytm_search_result_words_bg_night : R.color.ytm_search_result_words_bg);
        // Returns to the input page but keeps the results, so pressing back can show them again.
        resultWordsText.setOnClickListener(v2 -> {
            enterPage = "search_result";
            showResultPage(false);
        });
    }

    private void search(String keyWords, String searchType) {
        // An empty or null query is ignored, and the keyboard stays as it is.
        if (TextUtils.isEmpty(keyWords)) {
            return;
        }
        toggleKeyboard(false);

        // The loader is created on the first search and reused for later searches and load-more
        // calls.
        if (searchPresenter == null) {
            searchPresenter = new YtmListLoader(webView);
            searchPresenter.setLoadListener(this);
        }

        resultWordsText.setText(keyWords);
        // Emptying the data here makes onSuccess treat the next batch as a first page and replace
        // the list.
        resultAdapter.getData().clear();
        resultAdapter.notifyDataSetChanged(); // clear old results
        resultAdapter.setEmptyView(loadingView);
        showResultPage(true);

        searchPresenter.loadData(keyWords, channelInfo.url, true);

        Map<String, String> params = new HashMap<>();
        params.put("op", "search");
        params.put("search_type", searchType);
        params.put("page", enterPage);
        Analytics.trackWithParams("youtube_search_op", params);
    }

    private void showEmptyResult() {
        if (emptyView == null) {
            emptyView = new FrameLayout(this);
            TextView text = new TextView(this);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            text.setText(R.string.ytb_empty_search_result);
            text.setTextColor(ContextCompat.getColor(
                    this, nightMode ? R.color.ytm_search_result_empty_text_color_night : R.color.ytm_search_result_empty_text_color));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            emptyView.addView(text, params);
        }
        // notifyDataSetChanged makes the new empty view appear at once.
        resultAdapter.setEmptyView(emptyView);
        resultAdapter.notifyDataSetChanged();
    }

    private void showNetworkError() {
        if (emptyFlowView == null) {
            emptyFlowView = new NewsFlowEmptyView(this);
            emptyFlowView.setOnRefreshListener(this);
        }
        emptyFlowView.showErrorView();
        resultAdapter.setEmptyView(emptyFlowView);
        resultAdapter.notifyDataSetChanged();
    }

    /**
     * true shows the results and hides the keyboard; false shows the input page, raises the
     * keyboard and records a show event.
     */
    private void showResultPage(boolean result) {
        searchInputRoot.setVisibility(result ? View.GONE : View.VISIBLE);

        resultRoot.setVisibility(result ? View.VISIBLE : View.GONE);
        if (!result) {
            Map<String, String> params = new HashMap<>();
            params.put("op", "show");
            params.put("page", enterPage);
            Analytics.trackWithParams("youtube_search_op", params);
        }

        toggleKeyboard(!result);
    }

    private void toggleKeyboard(boolean show) {
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            searchEdit.requestFocus();
            inputManager.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
        } else {
            // Hides the keyboard and drops focus only while an input method is active.
            if (inputManager.isActive()) {
                inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                searchEdit.clearFocus();
            }
        }
    }

    private void updateLoginAvatar() {
        if (loginButton == null) {
            return;
        }
        int defaultAvatar = nightMode ? R.drawable.ic_ytb_avatar_night
                : R.drawable.ic_ytb_avatar;
        // When signed in, the stored avatar loads, with the default avatar as placeholder and
        // error image; otherwise the default is shown.
        if (YoutubeSignInChecker.hasSidCookie()) {
            ImageLoader.load(KvPrefs.getYoutubeAccountAvatar(),
                    loginButton, defaultAvatar, defaultAvatar);
        } else {
            loginButton.setImageResource(defaultAvatar);
        }
    }

    @Override  // BaseConverterPresenter.LoadCallback
    public void onSuccess(List<ListItem> items) {
        // search() clears the data first, so an empty list means a first page. For example, a
        // first call with 20 items replaces the list, and a second call appends to it.
        boolean isFirstPage = resultAdapter.getData().isEmpty();
        if (isFirstPage) {
            resultAdapter.setNewData(items);
            // When the first page does not fill the screen, load more is turned off.
            resultAdapter.disableLoadMoreIfNotFullPage();
        } else {
            resultAdapter.addData(items);
            resultAdapter.loadMoreComplete();
        }
    }

    @Override  // BaseConverterPresenter.LoadCallback
    public void onComplete() {
        // Marks the end of the results, so the footer stops requesting more.
        resultAdapter.loadMoreEnd();
    }

    @Override  // BaseConverterPresenter.LoadCallback
    public void onError(ResponseThrowable e) {
        // Only a failure partway down the list marks the footer as failed. The empty views set
        // below appear only while the list has no data.
        if (!resultAdapter.getData().isEmpty()) {
            resultAdapter.loadMoreFail();
        }
        // Parse errors show the retry view without a toast, connectivity errors add a toast,
        // UNKNOWN shows the no-result text, and any other code leaves the views unchanged.
        switch (e.code) {
            case ERROR.PARSE_ERROR:
                showNetworkError();
                break;
            case ERROR.NETWORK_ERROR:
            case ERROR.NO_NETWORK_ERROR:
            case ERROR.SOCKET_TIMEOUT:
                showNetworkError();
                SafeToast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
                break;
            case ERROR.UNKNOWN:
                showEmptyResult();
                break;
            default:
                break;
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_ytm_search;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Runs before anything else, so channelInfo exists before initSearchInput builds the
        // suggestion chain from its url.
        parseIntent();

        super.onCreate(savedInstanceState);

        // Must be set before initSearchInput, which adds the keyboard listener to it, and before
        // initResultView, which adds the web view to it.
        rootLayout = findViewById(R.id.root);
        // dark status bar content unless in night mode
        StatusBarUtils.setStatusBarDarkContent(this, !nightMode);

        initSearchInput();
        initResultView();
        showResultPage(false);
    }

    @Override
    protected void onDestroy() {
        // The web view is torn down only while it still has a parent: it is detached first, then
        // stopped, emptied, cleared and destroyed.
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ViewGroup group = (ViewGroup) parent;
                group.removeView(webView);

                webView.stopLoading();
                webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                webView.clearHistory();

                webView.removeAllViews();
                webView.destroy();
                webView = null;
            }
        }

        super.onDestroy();

        // Removes the listeners that point back at this activity.
        searchEdit.setOnEditorActionListener(null);
        searchEdit.setCallback(null);

        hotWordAdapter = null;
        resultAdapter = null;

        // Ends the suggestion stream.
        disposables.dispose();

        if (searchPresenter != null) {
            searchPresenter.destroy();
        }

        if (emptyFlowView != null) {
            emptyFlowView.setOnRefreshListener(null);
        }

        if (layoutManager != null) {
            // Releases the adapter held by the layout manager.
            layoutManager.attachAdapter(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // refresh login avatar
        updateLoginAvatar();
    }

    @Override  // NewsFlowEmptyView.OnRefreshListener
    public void onTryAgain() {
        // Retry runs the current text as a new search.
        search(searchEdit.getText().toString(), "click_search");
    }

    @Override  // BaseQuickAdapter.RequestLoadMoreListener
    public void onLoadMoreRequested() {
        // Before the first search there is no loader, so load-more requests are ignored.
        if (searchPresenter == null) {
            return;
        }
        searchPresenter.loadMore(null, channelInfo.url);
    }

    @Override
    public void onBackPressed() {
        // On the input page, back returns to the results if there are any and otherwise closes the
        // screen. On the result page, the keyboard is hidden and default back handling follows.
        if (searchInputRoot.getVisibility() == View.VISIBLE) {
            if (resultAdapter.getData().isEmpty()) {
                toggleKeyboard(false);
                finish();
            } else {
                showResultPage(true);
            }
        } else {
            // hide keyboard before leaving
            toggleKeyboard(false);
            super.onBackPressed();
        }
    }

    /**
     * Shows suggestions in bold, except for the part that matches keyword, which stays in normal
     * weight and is colored in day mode.
     */
    private static class HotWordAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        private String keyword;
        private boolean nightMode;

        HotWordAdapter(int layoutResId, boolean nightMode) {
            super(layoutResId);
            this.nightMode = nightMode;
        }

        @Override
        protected void convert(BaseViewHolder helper, String item) {
            helper.setBackgroundRes(R.id.ytm_hot_word_icon, nightMode ? R.drawable.ic_ytm_hot_words_night : R.drawable.ic_ytm_hot_words);

            TextView hotWordText = (TextView) helper.getView(R.id.ytm_hot_word_text);
            SpannableString text = new SpannableString(item);
            helper.setTextColor(R.id.ytm_hot_word_text, nightMode ? mContext.getResources().getColor(R.color.ytm_search_input_hot_word_text_color_night) :
                    mContext.getResources().getColor(R.color.ytm_search_input_hot_word_text_color));
            // For example, item "cat videos" with keyword "cat" gives index 0: bold over [0,0) and
            // [3,10), and the match color over [0,3). If there is no match, the whole item stays
            // plain.
            int index = item.indexOf(keyword);
            if (index != -1) {
                text.setSpan(new StyleSpan(Typeface.BOLD), 0, index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                text.setSpan(new StyleSpan(Typeface.BOLD), index + keyword.length(), item.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // In night mode the match keeps the row's text color set above.
                if (!nightMode) { // Don't set color in night mode
                    text.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.ytm_search_input_hot_word_match_text_color)), index, index + keyword.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            hotWordText.setText(text);
        }

        void setKeyword(String keyword) {
            this.keyword = keyword;
        }
    }

    /**
     * Binds video results; each item is cast to VideoListItem.
     */
    private static class SearchResultAdapter extends BaseQuickAdapter<ListItem, BaseViewHolder> {
        private boolean nightMode;

        SearchResultAdapter(int layoutResId, boolean nightMode) {
            super(layoutResId);
            this.nightMode = nightMode;
        }

        @Override
        protected void convert(BaseViewHolder helper, ListItem item) {
            final VideoListItem videoItem = (VideoListItem) item;

            helper.setTextColor(R.id.tv_item_title, nightMode ? mContext.getResources().getColor(R.color.youtube_detail_header_title_night) :
                    mContext.getResources().getColor(R.color.youtube_detail_header_title));
            helper.setText(R.id.tv_item_title, videoItem.title);

            helper.setTextColor(R.id.tv_item_desc, nightMode ? mContext.getResources().getColor(R.color.youtube_detail_header_desc_night) :
                    mContext.getResources().getColor(R.color.youtube_detail_header_desc));
            helper.setText(R.id.tv_item_desc, videoItem.getDescription());

            helper.setTextColor(R.id.tv_duration, nightMode ?
                    mContext.getResources().getColor(R.color.video_recommend_item_time_text_color_night) :
                    mContext.getResources().getColor(R.color.video_recommend_item_time_text_color));
            helper.setText(R.id.tv_duration, videoItem.getDuration());

            final ImageView imgLeft = (ImageView) helper.getView(R.id.img_left);
            imgLeft.setBackgroundResource(nightMode ? R.drawable.news_img_default_night : R.drawable.news_img_default);
            // The darkening filter applies only in night mode; null removes it in day mode.
            imgLeft.setColorFilter(nightMode ?
                    new ColorMatrixColorFilter(new ColorMatrix(ColorMatrices.DARKEN_MATRIX)) : null);

            bindCover(imgLeft, videoItem);
        }

        private void bindCover(final ImageView targetView, final VideoListItem item) {
            // Clears the previous image so a recycled row does not show the old cover while the
            // new one loads.
            targetView.setImageDrawable(null);
            targetView.setBackgroundResource(nightMode ? R.drawable.news_img_default_night : R.drawable.news_img_default);

            ImageLoader.load(item.getImageUrl(), targetView, -1, -1, new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(
                        GlideException e,
                        Object model,
                        Target<Drawable> target,
                        boolean isFirstResource) {
                    // On failure, ChannelIdParser is asked for another cover URL. With none,
                    // returning true ends handling, and the default background stays.
                    final String validUrl = ChannelIdParser.findCoverUrl(item.url, item.getImageUrl());
                    if (validUrl == null) {
                        return true;
                    }
                    item.setImageUrl(validUrl);
                    // The retry is posted and runs bindCover again with the replacement URL. Each
                    // later failure asks findCoverUrl again, now with that URL.
                    ThreadUtils.post(() -> bindCover(targetView, item));
                    return true;
                }

                @Override
                public boolean onResourceReady(
                        Drawable resource,
                        Object model,
                        Target<Drawable> target,
                        DataSource dataSource,
                        boolean isFirstResource) {
                    // Returning false lets Glide put the drawable on the target as usual.
                    return false;
                }
            });
        }
    }
}
