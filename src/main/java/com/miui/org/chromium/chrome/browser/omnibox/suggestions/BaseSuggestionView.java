package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base view for the omnibox suggestion sections.
 */
public class BaseSuggestionView extends FrameLayout {

    protected Context context;
    protected boolean nightMode;
    protected boolean incognito;
    protected ActionListener actionListener;

    public BaseSuggestionView(Context context) {
        this(context, null);
    }

    public BaseSuggestionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BaseSuggestionView(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        nightMode = false;
        incognito = false;
        // setUp runs inside this constructor, before any subclass constructor body or field
        // initializer. An overriding setUp must not rely on subclass fields being set yet.
        setUp();
    }

    /**
     * Hook for subclasses to build their content. The default does nothing.
     */
    protected void setUp() {
    }

    /**
     * Sets the night mode state
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    protected int getBackgroundResource() {
        // Picks the first resource in night mode and the second otherwise.
        return nightMode ? 2131232080 : 2131232077;
    }

    /**
     * Sets the listener which will be called when actions are selected.
     */
    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * @param mode, in incognito mode or not.
     */
    public void setIncognitoMode(boolean mode) {
        this.incognito = mode;
    }

    /**
     * Listener that will be called when actions are selected.
     */
    public static interface ActionListener {

        /**
         * Called when a query suggestion is selected.
         */
        void onQuerySelected(String query, String url, String title);

        /**
         * Called when a suggestion item is deleted: tapped while the history is in edit state.
         *
         * @param suggestion the deleted suggestion.
         */
        void onItemDeleted(Object suggestion);


        /**
         * Called when the user clicked on clear history item
         */
        void onClearClicked();

        /**
         * Called when a url is selected.
         */
        void onUrlSelected(String url);

        /**
         * Called when a suggestion row opens its address (or searches its title); type and extra
         * are the row's.
         */
        void onOpenUrl(String url, String type, String extra);

        /**
         * Called when a row's key-in button is clicked; the tag is the row's item.
         */
        void onKeyIn(Object tag);

        /**
         * Called when a row's text should be put into the address bar for more typing.
         */
        void onKeyInText(String text);
    }
}
