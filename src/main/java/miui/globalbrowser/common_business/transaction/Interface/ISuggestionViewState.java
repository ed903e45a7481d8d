package miui.globalbrowser.common_business.transaction.Interface;

/**
 *  The interface for SuggestionView state: EmptySearchState/NonEmptySearchState
 */
public interface ISuggestionViewState {
    /**
     * Called through ObserverManager's broadcast proxy, this always yields false because
     * observers' answers are discarded.
     */
    boolean isEmptySearchState();
}
