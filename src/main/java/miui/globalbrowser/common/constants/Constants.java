/*
 * Holds a single public, non-final static host string nested under URL.
 */
package miui.globalbrowser.common.constants;

public class Constants {
    public static class URL {
        public static String BROWSER_API_HOST = "https://api.browser.example";
    }

}
