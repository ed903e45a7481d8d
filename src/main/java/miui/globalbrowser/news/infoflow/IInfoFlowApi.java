/*
 * The app-side contract behind the page's script object.
 */
package miui.globalbrowser.news.infoflow;

/**
 * What the info flow page may ask of the app through its "infoFlow" script object.
 */
public interface IInfoFlowApi {
    /**
     * The answers go to the page script so that it can match the app's display mode and tab state.
     */
    boolean isNightMode();

    boolean isSelected();

    /**
     * The page names its own functions for the app to call, as a JSON object.
     */
    void registerFunctionList(String jsInterface);
}
