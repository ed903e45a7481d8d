/*
 * Load-more footer of a feed list, holding a text whose colour follows night mode.
 */
package miui.globalbrowser.news.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import miui.globalbrowser.news.R;

/**
 * The footer a feed shows under its last row while it loads the next page.
 */
public class LoadMoreView extends FrameLayout {
    private final TextView textView;

    public LoadMoreView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.news_flow_load_more, this, true);
        // RecyclerView.LayoutParams because the view is added as an item of a RecyclerView: full
        // width, and as tall as its content.
        setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textView = findViewById(R.id.news_flow_load_more_text);
        // Starts with day colours until told otherwise.
        setNightMode(false);
    }

    public void setNightMode(boolean nightMode) {
        textView.setTextColor(getResources().getColor(
                nightMode ? R.color.news_flow_empty_text_night : R.color.news_flow_empty_text));
    }
}
