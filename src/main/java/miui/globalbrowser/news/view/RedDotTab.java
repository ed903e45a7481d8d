/*
 * Channel tab built in code. A single-line centred TextView fills the tab, and a small dot view is
 * pinned to the top end corner, hidden until setShouldShowRedDot(true). It serves as its own
 * custom view for BaseNewsChannelLayout.TabView, and reports its own paddings and its TextView.
 */
package miui.globalbrowser.news.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import miui.globalbrowser.news.R;

/**
 * A channel tab: its title, with a small red dot at its top right corner when the channel has
 * something new.
 */
public class RedDotTab extends FrameLayout implements BaseNewsChannelLayout.TabView {
    private final TextView textView;
    private final View redDot;
    private boolean visibleOnScreen;

    public RedDotTab(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setSingleLine(true);
        // The text is as wide as its content and as tall as the tab, centred.
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        redDot = new View(context);
        redDot.setBackgroundResource(R.drawable.news_tab_red_dot);
        int size = getResources().getDimensionPixelSize(R.dimen.news_tab_red_dot_size);
        // END follows the layout direction, so in right-to-left layouts the dot sits at the top
        // left.
        addView(redDot, new LayoutParams(size, size, Gravity.TOP | Gravity.END));
        // Hidden by default; GONE also leaves it out of measuring.
        redDot.setVisibility(View.GONE);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setShouldShowRedDot(boolean show) {
        redDot.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void onNightModeChanged(boolean nightMode) {
        textView.setTextColor(getResources().getColor(
                nightMode ? R.color.news_tab_text_night : R.color.news_tab_text));
    }

    @Override
    public View getCustomView() {
        // The tab is its own view; nothing wraps it.
        return this;
    }

    @Override
    public int getLineReferPaddingLeft() {
        return getPaddingLeft();
    }

    @Override
    public int getLineReferPaddingRight() {
        return getPaddingRight();
    }

    @Override
    public TextView getTextView() {
        return textView;
    }

    @Override
    public void setVisibleOnScreen(boolean visibleOnScreen) {
        this.visibleOnScreen = visibleOnScreen;
    }
}
