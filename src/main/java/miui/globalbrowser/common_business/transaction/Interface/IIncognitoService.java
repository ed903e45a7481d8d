/*
 * Service contract for querying incognito state and switching the tab model.
 */
package miui.globalbrowser.common_business.transaction.Interface;

public interface IIncognitoService {
    boolean isIncognito();
    void changeTabModel();
}
