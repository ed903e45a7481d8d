/*
 * Floating bar for finding text in the attached tab's page. Each edit of the query field is sent
 * to Tab.findAllAsync. The tab reports results back through onFindResultReceived, which updates
 * the "index/count" label and enables or disables the previous and next buttons. setTab must be
 * called before searching can reach a page, and setCustomMenuHandler before the menu button is
 * clicked. show and close toggle visibility, focus and the soft keyboard; close also clears the
 * page's highlights.
 */
package com.miui.org.chromium.chrome.browser;

import com.miui.org.chromium.chrome.R;
import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.org.chromium.chrome.browser.menu.ChromeMenu;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.common.util.StatusBarUtils;

/**
 * Find bar  which allows the user to search for  strings in a page.
 */
public class FindOnPageBar extends LinearLayout
        implements View.OnClickListener, WebView.FindListener {

    /**
     * Context from the constructor, used to look up the input method service.
     */
    private Context context;

    private Tab mTab;
    /**
     * Full-width, wrap-height placement with side margins and a top margin below the status bar.
     */
    FrameLayout.LayoutParams layoutParams;

    // UI
    private ImageButton nextButton;
    private ImageButton previousButton;
    private TextView matchCountView;
    private EditText searchInput;
    private ImageButton menuButton;
    /**
     * Three divider views recolored by updateTheme.
     */
    private View[] dividers;
    private ChromeMenu customMenuHandler;

    /**
     * Latest query text. While it is empty the count label stays hidden.
     */
    private String query;
    /**
     * One-based ordinal of the active match after updateMatchCount, or 0 when there are no
     * matches.
     */
    private int matchIndex;
    private int matchCount;

    public FindOnPageBar(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
        this.context = paramContext;
        this.initViews();
    }

    /**
     * Without a tab the query is only stored, and no search starts.
     */
    private void setQuery(String query) {
        this.query = query;
        if (this.mTab != null) {
            this.mTab.findAllAsync(this.query);
        }
    }

    /**
     * Nothing happens without a tab, or when the last result for a non-empty query had zero
     * matches. Otherwise navigation goes through the tab, and the new position arrives via
     * onFindResultReceived.
     */
    private void navigateFind(boolean isForward) {
        if (this.mTab == null || this.mTab == null) {
            return;
        }
        if (this.matchCount == 0) {
            return;
        }

        if (isForward) {
            this.mTab.findNext();
        } else {
            this.mTab.findPrevious();
        }

    }

    /**
     * Hiding is attempted only while the input method is active.
     */
    private void setKeyboardVisible(boolean visible) {
        InputMethodManager imm = (InputMethodManager) this.context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (visible) {
            imm.showSoftInput(this.searchInput, 0);
        } else if (imm.isActive()) {
            imm.hideSoftInputFromWindow(this.searchInput.getWindowToken(), 0);
        }

    }

    /**
     * Highlights are cleared through the tab before the bar is hidden and the keyboard dismissed.
     */
    public void close() {
        this.searchInput.clearFocus();


        if (this.mTab != null) {
            this.mTab.clearMatches();
        }

        setVisibility(View.GONE);
        setKeyboardVisible(false);
    }

    protected void initViews() {
        View.inflate(getContext(), R.layout.layout_find_bar, this);
        this.layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int widthPadding = this.getResources().getDimensionPixelSize(R.dimen.dimen_22dp);
        int topPadding = this.getResources().getDimensionPixelSize(R.dimen.dimen_15dp);
        this.layoutParams.leftMargin = widthPadding;
        this.layoutParams.rightMargin = widthPadding;
        // The top margin adds the 15dp padding in pixels to the status bar height, so the bar sits
        // below the status bar.
        this.layoutParams.topMargin = topPadding + StatusBarUtils.getStatusBarHeight(GlobalContext.get());
        this.setLayoutParams(this.layoutParams);

        this.previousButton = (ImageButton) this.findViewById(R.id.find_prev);
        this.nextButton = (ImageButton) this.findViewById(R.id.find_next);
        this.matchCountView = (TextView) this.findViewById(R.id.matches);
        this.menuButton = (ImageButton) this.findViewById(R.id.menu);
        this.searchInput = (EditText) this.findViewById(R.id.find_query);
        this.dividers = new View[3];
        this.dividers[0] = this.findViewById(R.id.divider_left);
        this.dividers[1] = this.findViewById(R.id.divider_mid);
        this.dividers[2] = this.findViewById(R.id.divider);
        this.matchCountView.setVisibility(View.GONE);

        this.context.getResources();
        // Consumes every touch on the bar so touches do not fall through to the page underneath.
        this.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
        this.previousButton.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);
        this.menuButton.setOnClickListener(this);
        // Fires after every edit, so each keystroke starts a new search for the full current text.
        this.searchInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                setQuery(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * Focus is requested before showing the keyboard, because showSoftInput targets the focused
     * search field.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        this.updateTheme();
        this.onOrientationChanged(this.getResources().getConfiguration().orientation);
        this.searchInput.requestFocus();
        this.bringToFront();
        this.setKeyboardVisible(true);
    }

    /**
     * Example: the tab reports active ordinal 0 of 5 matches, and the label shows "1/5" with both
     * buttons enabled. Zero matches show "0/0" with both buttons disabled.
     */
    public void updateMatchCount(int matchIndex, int matchCount) {
        // If the search query is empty we don't try to find matches.
        if (TextUtils.isEmpty(query)) {
            this.matchCountView.setVisibility(View.GONE);
            this.previousButton.setEnabled(false);
            this.nextButton.setEnabled(false);
            return;
        }

        this.matchCount = matchCount;
        this.matchIndex = matchIndex;
        if (matchCount == 0) {
            this.previousButton.setEnabled(false);
            this.nextButton.setEnabled(false);
        } else {
            this.previousButton.setEnabled(true);
            this.nextButton.setEnabled(true);
        }

        // The reported ordinal is zero-based and is shifted to one-based only when matches exist.
        if (this.matchCount > 0) {
            ++this.matchIndex;
        }

        String matchStatus = String.format("%d/%d", new Object[]{this.matchIndex, this.matchCount});
        this.matchCountView.setText(matchStatus);
        this.matchCountView.setVisibility(View.VISIBLE);
    }

    public void updateTheme() {
        boolean isNight = BrowserPreferences.getInstance().isNightReadMode();
        // Background, text, hint, divider and button icons all switch between night and day
        // resources together.
        setBackground(this.getResources().getDrawable(isNight ? R.drawable.night_bottompanel_backgound : R.drawable.white_bottompanel_backgound));
        Resources resources = this.getResources();
        if (isNight) {
            this.matchCountView.setTextColor(resources.getColor(R.color.color_night_read_mode_item_title));
            this.searchInput.setHintTextColor(resources.getColor(R.color.color_night_read_mode_item_summary));
            this.searchInput.setTextColor(resources.getColor(R.color.color_night_read_mode_item_title_selected));

            for (int i = 0; i < this.dividers.length; ++i) {
                this.dividers[i].setBackgroundColor(resources.getColor(R.color.color_night_read_mode_item_divide));
            }

            this.previousButton.setImageResource(R.drawable.quickbtn_prev_night);
            this.nextButton.setImageResource(R.drawable.quickbtn_next_night);
            this.menuButton.setImageResource(R.drawable.quickbtn_menu_night);
        } else {
            this.matchCountView.setTextColor(resources.getColor(R.color.color_read_mode_item_title));
            this.searchInput.setTextColor(resources.getColor(R.color.color_read_mode_item_title_selected));
            this.searchInput.setHintTextColor(resources.getColor(R.color.color_read_mode_item_summary));

            for (int i = 0; i < this.dividers.length; ++i) {
                this.dividers[i].setBackgroundColor(resources.getColor(R.color.color_read_mode_item_divide));
            }

            this.previousButton.setImageResource(R.drawable.quickbtn_prev);
            this.nextButton.setImageResource(R.drawable.quickbtn_next);
            this.menuButton.setImageResource(R.drawable.quickbtn_menu);
        }
    }

    /**
     * No-op; show calls it with the current orientation.
     */
    public void onOrientationChanged(int newOrientation) {
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.find_prev: {
                this.navigateFind(false);
                break;
            }
            case R.id.find_next: {
                this.navigateFind(true);
                break;
            }
            case R.id.menu: {
                // Relies on setCustomMenuHandler having been called before the menu button is
                // clicked.
                this.customMenuHandler.hideFindBar();
                break;
            }
        }
    }

    /**
     * isDoneCounting is not checked, so intermediate counts also update the label as they arrive.
     */
    public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
        this.updateMatchCount(activeMatchOrdinal, numberOfMatches);
    }

    public void setCustomMenuHandler(ChromeMenu chromeMenu) {
        this.customMenuHandler = chromeMenu;
    }

    /**
     * A null tab raises AssertionError. Otherwise this bar becomes the tab's find listener,
     * replacing any previous one.
     */
    public void setTab(Tab tab) {
        if (tab == null) {
            throw new AssertionError("WebView supplied to FindOnPage cannot be null");
        } else {
            this.mTab = tab;
            this.mTab.setFindListener(this);
        }
    }
}
