package com.miui.org.chromium.chrome.browser.slots;

/**
 * Creates a {@link TabModel}.
 */
class TabModelFactory implements TabModelWrapper.DelegateFactory {
    private final TabCreatorManager.TabCreator regularTabCreator;
    private final TabCreatorManager.TabCreator incognitoTabCreator;
    private final TabSelectionTimer selectionTimer;
    private final OpenPolicy openPolicy;
    private final ModelSelector tabStore;
    private final TabModelSelector2 selector;

    /**
     * @param regularTabCreator The tab creator for regular model.
     * @param incognitoTabCreator The tab creator for incognito model.
     * @param selectionTimer  The selection timer for tab model.
     * @param openPolicy The open policy for tab model.
     * @param tabStore  The tab store.
     * @param selector The selector for tab model.
     */
    public TabModelFactory(TabCreatorManager.TabCreator regularTabCreator,
                           TabCreatorManager.TabCreator incognitoTabCreator, TabSelectionTimer selectionTimer,
                           OpenPolicy openPolicy, ModelSelector tabStore, TabModelSelector2 selector) {
        this.regularTabCreator = regularTabCreator;
        this.incognitoTabCreator = incognitoTabCreator;
        this.selectionTimer = selectionTimer;
        this.openPolicy = openPolicy;
        this.tabStore = tabStore;
        this.selector = selector;
    }

    @Override
    public TabModel create() {
        // Returns a new TabModelImpl on every call. TabModelWrapper calls this each time it leaves
        // the empty state, so successive models share no tab list.
        return new TabModelImpl(true, regularTabCreator, incognitoTabCreator, selectionTimer, openPolicy,
                tabStore, selector, false);
    }
}
