/*
 * Rewrites a raw response string before it is parsed.
 */
package miui.globalbrowser.common_business.loader;

public interface Transformer {
   String transform(String response);
}
