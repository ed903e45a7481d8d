/*
 * Callback that InfoFlowWebView runs through its handler after the page hands over a non-empty
 * JavaScript function list.
 */
package miui.globalbrowser.news.infoflow;

public interface InfoFlowStateListener {
    void onReady();
}
