/*
 * Inflates the bottom bar layout into itself and forwards clicks on its three controls (overview,
 * new tab, mode icon) to one NavActionListener, set by the owning container. The container also
 * drives the bar from outside: it swaps the mode icon between the on and off images and enables or
 * disables the buttons while tabs are touched or the empty view shows. Clicks that arrive before a
 * listener is set are dropped.
 */
package com.miui.org.chromium.chrome.browser.navscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.miui.org.chromium.chrome.R;

public class NavBottomBar extends FrameLayout implements View.OnClickListener {

    private NavActionListener navActionListener;
    private View addTabButton;
    private View overviewButton;
    private ImageView modeIcon;

    /**
     * initViews must run before the listeners are attached, because the three view fields stay
     * null until the layout is inflated.
     */
    public NavBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        overviewButton.setOnClickListener(this);
        addTabButton.setOnClickListener(this);
        modeIcon.setOnClickListener(this);
    }

    /**
     * Passing this as the parent attaches the inflated layout as children of the bar, so the
     * findViewById calls that follow search that layout.
     */
    public void initViews() {
        View.inflate(getContext(), R.layout.nav_bottom_view, this);
        addTabButton = findViewById(R.id.newtab_button);
        overviewButton = findViewById(R.id.overview_button);
        modeIcon = (ImageView) findViewById(R.id.mode_icon);
    }

    /**
     * The container calls this with its current incognito flag on every refresh, so the icon
     * always reflects the selected mode rather than toggling.
     */
    public void setIncognitoIcon(boolean incognito) {
        if (incognito) {
            modeIcon.setImageResource(R.drawable.nav_incognito_mode_on_icon);
        } else {
            modeIcon.setImageResource(R.drawable.nav_incognito_mode_off_icon);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the stored fields; a click from any other view
        // falls through every branch and does nothing.
        if (v == overviewButton) {
            if (navActionListener != null) {
                navActionListener.onOverviewClick();
            }
        } else if (v == addTabButton) {
            if (navActionListener != null) {
                navActionListener.onAddTabClick();
            }
        } else if (v == modeIcon) {
            if (navActionListener != null) {
                navActionListener.onModeToggleClick();
            }
        }
    }

    public void setAddTabButtonEnable(boolean enable) {
        addTabButton.setEnabled(enable);
    }

    /**
     * Disables or re-enables all three controls together; the container uses it to lock the bar
     * while a tab view is being touched.
     */
    public void setAllButtonsEnable(boolean enable) {
        modeIcon.setEnabled(enable);
        overviewButton.setEnabled(enable);
        addTabButton.setEnabled(enable);
    }

    public void setNavActionListener(NavActionListener navActionListener) {
        this.navActionListener = navActionListener;
    }

    public void setBottomBarStyle(boolean night) {

    }

    /**
     * Implemented by the container, which turns these callbacks into hiding the overview, opening
     * a homepage tab, or animating an incognito switch.
     */
    public interface NavActionListener {

        void onOverviewClick();

        void onModeToggleClick();

        void onAddTabClick();
    }
}
