/*
 * Holds a package-private handle entry point, reachable only within this package.
 */
package miui.globalbrowser.news.infoflow;

public class InfoFlowHelper {
    void handle() {
        throw null;
    }
}
