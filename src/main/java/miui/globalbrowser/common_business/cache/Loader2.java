/*
 * Produces a result for a key; ResourceCache treats a null return as a failed load.
 */
package miui.globalbrowser.common_business.cache;

public interface Loader2<Key, Result> {
    Result load(Key key);
}
