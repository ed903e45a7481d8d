/*
 * Inflates nav_tab_view into itself and keeps the icon, title, picture and close button views it
 * finds there. bind fills those views from a Tab and marks the current tab as selected. onClick
 * serves both the card and its close button, and tells the screen which one was hit. The screen
 * can then call getTab to find the tab behind the card.
 */
package com.miui.org.chromium.chrome.browser.navscreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.tab.Tab;

/**
 * One tab's card in the tab overview: its title, icon and page picture, with a close button. A
 * tap on the card opens the tab; the close button closes it.
 */
public class NavTabView extends FrameLayout implements View.OnClickListener {
    private final NavScreen navScreen;
    private final ImageView faviconView;
    private final TextView titleView;
    private final ImageView thumbnailView;
    private final View closeButton;
    /**
     * Set by bind; null until the first bind.
     */
    private Tab tab;

    public NavTabView(Context context, NavScreen navScreen) {
        super(context);
        this.navScreen = navScreen;
        // Attaching to this FrameLayout puts the layout's views under it, so findViewById below
        // finds them.
        LayoutInflater.from(context).inflate(R.layout.nav_tab_view, this, true);
        faviconView = (ImageView) findViewById(R.id.nav_tab_favicon);
        titleView = (TextView) findViewById(R.id.nav_tab_title);
        thumbnailView = (ImageView) findViewById(R.id.nav_tab_thumbnail);
        closeButton = findViewById(R.id.nav_tab_close);
        closeButton.setOnClickListener(this);
        // The close button has its own listener, so a tap on it is not also taken as a tap on the
        // card.
        setOnClickListener(this);
    }

    /**
     * Shows the tab: its title (its address while it has none), its icon and the last picture
     * taken of its page. The picture is the one the tab holds now (Tab.getThumbnail recycles the
     * one before), so a card is bound again after each capture.
     */
    public void bind(Tab tab, boolean current) {
        this.tab = tab;
        String title = tab.getTitle();
        // A null or empty title falls back to the tab's URL.
        titleView.setText(TextUtils.isEmpty(title) ? tab.getUrl() : title);
        Bitmap favicon = tab.getFavicon();
        faviconView.setImageBitmap(favicon);
        Bitmap thumbnail = tab.getThumbnailSync();
        // A recycled bitmap cannot be drawn, so the picture is cleared instead.
        thumbnailView.setImageBitmap(thumbnail != null && !thumbnail.isRecycled() ? thumbnail : null);
        // setSelected also marks the child views, so the whole card shows as the current tab.
        setSelected(current);
    }

    public Tab getTab() {
        return tab;
    }

    @Override
    public void onClick(View v) {
        // Both listeners arrive here, and the view's identity tells the close button from the
        // card.
        if (v == closeButton) {
            navScreen.onTabViewCloseClicked(this);
        } else {
            navScreen.onTabViewClicked(this);
        }
    }
}
