/*
 * Empty page of a feed with two states. showContent gives the plain empty message with no retry
 * button, and showErrorView gives the error message with a visible retry button. Taps on the
 * button reach the OnRefreshListener only while nothing is loading, and the button is also
 * disabled for that time.
 */
package miui.globalbrowser.news.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import miui.globalbrowser.news.R;

/**
 * The empty page of a feed: "nothing here" or, after a failed load, an error with a retry button.
 */
public class NewsFlowEmptyView extends BaseEmptyView implements View.OnClickListener {
    private final TextView messageView;
    private final TextView retryButton;

    public NewsFlowEmptyView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.news_flow_empty_view, this, true);
        messageView = findViewById(R.id.news_flow_empty_text);
        retryButton = findViewById(R.id.news_flow_empty_retry);
        // The view itself handles the click, in onClick.
        retryButton.setOnClickListener(this);
        setForegroundGravity(Gravity.CENTER);
        // Starts in the plain empty state; callers switch to the error state with showErrorView.
        showContent();
        // Must come after the findViewById calls; nightMode is still false here, so day colours
        // are applied first.
        onNightModeChanged(nightMode);
    }

    /**
     * The plain empty state, with the retry button hidden.
     */
    public void showContent() {
        messageView.setText(R.string.news_flow_empty);
        retryButton.setVisibility(View.GONE);
    }

    public void showErrorView() {
        messageView.setText(R.string.news_flow_load_error);
        retryButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onLoadingChanged(boolean loading) {
        retryButton.setEnabled(!loading);
    }

    @Override
    protected void onNightModeChanged(boolean nightMode) {
        setBackgroundResource(nightMode ? R.color.news_flow_background_night : R.color.news_flow_background);
        messageView.setTextColor(getResources().getColor(
                nightMode ? R.color.news_flow_empty_text_night : R.color.news_flow_empty_text));
        retryButton.setBackgroundResource(nightMode ? R.drawable.news_flow_retry_bg_night : R.drawable.news_flow_retry_bg);
    }

    @Override
    public void onClick(View v) {
        // Checks loading again besides the disabled button, so a tap that arrives during a load
        // starts no second one.
        if (onRefreshListener != null && !loading) {
            onRefreshListener.onTryAgain();
        }
    }
}
