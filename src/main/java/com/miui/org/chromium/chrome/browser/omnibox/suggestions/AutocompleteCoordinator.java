/*
 * Ties the address field to a suggestion adapter shown in a non-focusable popup under an anchor
 * view. Queries come in through setQuery, on focus, on typing and when a keyword is picked. The
 * adapter filters, and its data observer shows or hides the popup by row count. Submissions from
 * the enter key, the field's go action or a picked row all pass through submit. submit hides the
 * popup and hands the address, extra and tag to the delegate. initialize must run first; before
 * it, queries, showing and layout do nothing.
 */
package com.miui.org.chromium.chrome.browser.omnibox.suggestions;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.omnibox.UrlBarController;
import com.miui.org.chromium.chrome.browser.omnibox.UrlBarData;
import com.miui.org.chromium.chrome.browser.toolbar.ToolbarHost;

import miui.globalbrowser.common_business.theme.night.NightModeManager;

/**
 * Runs the suggestions of the address bar: it queries the suggestion adapter with what the user
 * typed (nothing typed asks for the default rows: history, websites and bookmarks), shows the
 * list under the bar, and turns a pick or the enter key into a search or an address to open.
 */
public class AutocompleteCoordinator {

    /**
     * What the suggestions and the address field ask of the address bar.
     */
    public interface AutocompleteDelegate {
        void onSuggestionsRefresh();

        boolean isUrlBarFocused();

        void hideSoftInput();

        void clearUrlBarText();

        View getViewForUrlBackFocus();

        void onUrlBarRefresh();

        boolean hasToolbarTab();

        boolean isCurrentTabCustom();

        void updateButtonVisibility();

        /** The field's text changed; urlText may carry an inline completion. */
        void onTextChanged(String urlText);

        /** A query for suggestions was sent. */
        void onOmniboxQuery(String keyword);

        /** Open url: an address, or words to search. extra and tag go with the search intent. */
        void onSearchSubmitted(String url, String extra, String tag);

        void onShowSuggestions();

        void onDismiss();

        void setOmniboxEditingText(String text);

        void onSuggestionsDismissed();

        boolean isUrlFocused();

        boolean isLoading();

        boolean isSecurityShown();

        boolean isTabletLayout();

        void onBackPressed();
    }

    /** The source tag of text typed in the address bar. */
    private static final String TAG_TYPED = "browser-type";

    private final Context context;
    private final ViewGroup parent;
    private final AutocompleteDelegate delegate;
    private final OmniboxSuggestionsList.Embedder embedder;
    private final UrlBarController urlBarController;

    /**
     * Null until initialize, which also builds the list and the popup, so a non-null adapter means
     * all three exist.
     */
    private SuggestionAdapter adapter;
    private OmniboxSuggestionsList list;
    private PopupWindow popup;
    private ToolbarHost toolbarDataProvider;
    private boolean incognito;
    private String query = "";

    public AutocompleteCoordinator(ViewGroup parent, AutocompleteDelegate delegate,
            OmniboxSuggestionsList.Embedder embedder, UrlBarController urlBarController) {
        this.context = parent.getContext();
        this.parent = parent;
        this.delegate = delegate;
        this.embedder = embedder;
        this.urlBarController = urlBarController;
    }

    /**
     * Builds the adapter and the list. Called once the bar is attached, since the adapter
     * registers itself with the app's registries.
     */
    public void initialize() {
        // A second run would build a second list and popup and add another layout listener, so
        // repeat calls do nothing.
        if (adapter != null) {
            return;
        }
        adapter = new SuggestionAdapter(context, new SuggestionAdapter.SearchListener() {
            @Override
            public void onHostVisit(String url) {
                // The host of the first row, told at each update of the list: a hint, not a pick,
                // so nothing opens until the user picks a row or submits the text.
            }

            @Override
            public void onKeyIn(String text) {
                // A keyword picked from a row goes into the field with the cursor at its end and
                // becomes the new query.
                urlBarController.setUrlBarData(UrlBarData.create(text), UrlBarController.SCROLL_NONE,
                        UrlBarController.SELECT_END);
                setQuery(text);
            }

            @Override
            public void onSearchAssociate(String url, String source, String category) {
                // The category is passed as the extra and the source as the tag, in that order.
                submit(url, category, source);
            }

            @Override
            public void onSearchQuery(String url) {
                submit(url, null, TAG_TYPED);
            }
        });
        // Applies an incognito flag set before initialize ran.
        adapter.onIncognitoChanged(incognito);
        list = new OmniboxSuggestionsList(context, embedder);
        list.setAdapter(adapter);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // When there are rows but the bar is unfocused, the list is neither shown nor
                // hidden. It shows only while the bar is focused and hides once the rows run out.
                if (adapter.getCount() > 0 && delegate.isUrlBarFocused()) {
                    showSuggestions();
                } else if (adapter.getCount() == 0) {
                    hideSuggestions();
                }
            }
        });
        popup = new PopupWindow(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Not focusable: the address field keeps the keyboard while the list shows.
        popup.setFocusable(false);
        popup.setOutsideTouchable(false);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // The list follows the window's visible part as it changes (the keyboard shown or hidden).
        parent.getViewTreeObserver().addOnGlobalLayoutListener(this::updateSuggestionListLayout);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Every dismissal, whatever caused it, reaches the delegate here.
                delegate.onDismiss();
            }
        });
    }

    public void setToolbarDataProvider(ToolbarHost toolbarDataProvider) {
        this.toolbarDataProvider = toolbarDataProvider;
    }

    public void setIncognito(boolean incognito) {
        this.incognito = incognito;
        if (adapter != null) {
            adapter.onIncognitoChanged(incognito);
        }
    }

    /** The rows shown before anything is typed. */
    public void startZeroSuggest() {
        setQuery("");
    }

    public void refreshSuggestions() {
        // Uses only the typed part, so the completion does not narrow the rows.
        setQuery(urlBarController.getTextWithoutAutocomplete());
    }

    /** Asks for the suggestions of text. */
    public void setQuery(String text) {
        if (adapter == null) {
            return;
        }
        query = text == null ? "" : text;
        // The adapter's filter runs asynchronously. The observer above shows or hides the list
        // once results are published, not here.
        adapter.getFilter().filter(query);
        delegate.onOmniboxQuery(query);
    }

    /** What the user typed changed. */
    public void onTextChanged(String textWithoutAutocomplete) {
        // Text changes while the bar is unfocused send no query.
        if (!delegate.isUrlBarFocused()) {
            return;
        }
        setQuery(textWithoutAutocomplete);
    }

    public void onUrlFocusChange(boolean hasFocus) {
        if (!hasFocus) {
            hideSuggestions();
            return;
        }
        // An empty field asks for the default rows; otherwise the typed part is queried again.
        if (TextUtils.isEmpty(urlBarController.getTextWithAutocomplete())) {
            startZeroSuggest();
        } else {
            refreshSuggestions();
        }
    }

    public void onUrlFocusChangeNotified() {
        updateSuggestionListLayout();
    }

    public boolean isSuggestionListShown() {
        return popup != null && popup.isShowing();
    }

    public boolean hasPopupFocus() {
        // The list exists whenever the popup shows, since initialize builds both.
        return isSuggestionListShown() && list.hasFocus();
    }

    public void hideSuggestions() {
        if (isSuggestionListShown()) {
            popup.dismiss();
        }
    }

    /** Hides the list and forgets the query. */
    public void resetSuggestions() {
        hideSuggestions();
        // Clearing the query does not ask the adapter for new rows; the next setQuery does.
        query = "";
    }

    public void updateSuggestionListLayout() {
        // Runs on every global layout of the parent, so it returns early while the list is hidden.
        if (!isSuggestionListShown()) {
            return;
        }
        // Moves the popup under the current anchor with no offset. It is resized to the width the
        // list wants and the height left below the anchor.
        popup.update(getAnchor(), 0, 0, list.getDesiredWidth(parent), getDesiredHeight(getAnchor()));
    }

    /**
     * The list fills the window's visible part under the anchor, above the keyboard and the quick
     * input bar over it: rows such as the websites and bookmarks pages take their height from the
     * list's.
     */
    private int getDesiredHeight(View anchor) {
        Rect frame = new Rect();
        anchor.getRootView().getWindowVisibleDisplayFrame(frame);
        View quickInput = anchor.getRootView().findViewById(R.id.quick_input);
        if (quickInput != null && quickInput.getVisibility() == View.VISIBLE) {
            // When the quick input bar is visible, its getY position becomes the lower limit.
            frame.bottom = Math.min(frame.bottom, (int) quickInput.getY());
        }
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The height runs from the anchor's bottom to the frame's bottom. For example, frame
        // bottom 1500, anchor top 200 and anchor height 150 give 1150; a quick input bar at 1300
        // gives 950.
        return frame.bottom - location[1] - anchor.getHeight();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        if (adapter != null) {
            // The adapter learns the orientation before the list is resized for the new window.
            adapter.setLandscapeMode(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
        updateSuggestionListLayout();
    }

    /**
     * Enter opens what the field holds. Other keys are left to the field.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return false;
        }
        // Both the down and the up of Enter are consumed so the field does not act on them. Only
        // the up submits, so one press submits once.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            submitText();
        }
        return true;
    }

    /**
     * Opens the field's text, with its completion, as typed. Empty text opens nothing.
     */
    public boolean submitText() {
        // Text that is only whitespace trims to empty and returns false, leaving the action to the
        // field.
        String text = urlBarController.getTextWithAutocomplete().trim();
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        submit(text, null, TAG_TYPED);
        return true;
    }

    private void submit(String url, String extra, String tag) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The list is hidden before the delegate opens the address.
        hideSuggestions();
        delegate.onSearchSubmitted(url, extra, tag);
    }

    private void showSuggestions() {
        // showAsDropDown needs the anchor in a window, so nothing shows before the bar is
        // attached.
        if (popup == null || !parent.isAttachedToWindow()) {
            return;
        }
        View anchor = getAnchor();
        popup.setWidth(list.getDesiredWidth(parent));
        popup.setHeight(getDesiredHeight(anchor));
        // Under the rows, the list has their background, so the page doesn't show through.
        list.setBackgroundResource(NightModeManager.getInstance().isNightMode()
                ? R.drawable.suggestion_item_bg_night : R.drawable.suggestion_item_bg);
        // onShowSuggestions fires only when the popup goes from hidden to shown, not on each row
        // update.
        if (!popup.isShowing()) {
            popup.showAsDropDown(anchor);
            delegate.onShowSuggestions();
        }
    }

    private View getAnchor() {
        View anchor = embedder.getAnchorView();
        return anchor != null ? anchor : parent;
    }
}
