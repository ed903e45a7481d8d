/*
 * Service contract with a single call that passes text to the URL bar.
 */
package miui.globalbrowser.common_business.transaction.Interface;

public interface IUrlbarService  {
    void inputText(String text);
}
