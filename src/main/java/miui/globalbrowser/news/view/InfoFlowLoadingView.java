/*
 * Loading page of a feed: a progress bar and a text, coloured for day or night through the
 * BaseEmptyView hooks.
 */
package miui.globalbrowser.news.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import miui.globalbrowser.news.R;

/**
 * Shown in place of an empty feed while its first page loads.
 */
public class InfoFlowLoadingView extends BaseEmptyView {
    private final ProgressBar progressBar;
    private final TextView textView;

    public InfoFlowLoadingView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.info_flow_loading_view, this, true);
        progressBar = findViewById(R.id.info_flow_loading_progress);
        textView = findViewById(R.id.info_flow_loading_text);
        // Set directly, so onLoadingChanged is not called here; the progress bar keeps its
        // visibility from the layout until setLoading is called.
        loading = true;
        // Must follow the findViewById calls, since it uses textView; nightMode is still false
        // here, so day colours are applied first.
        onNightModeChanged(nightMode);
    }

    @Override
    protected void onLoadingChanged(boolean loading) {
        // INVISIBLE rather than GONE keeps the bar's space, so the text does not jump.
        progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected void onNightModeChanged(boolean nightMode) {
        setBackgroundResource(nightMode ? R.color.news_flow_background_night : R.color.news_flow_background);
        textView.setTextColor(getResources().getColor(
                nightMode ? R.color.news_flow_empty_text_night : R.color.news_flow_empty_text));
    }
}
