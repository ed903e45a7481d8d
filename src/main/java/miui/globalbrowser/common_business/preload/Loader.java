/*
 * Contract PreLoader runs on a background thread to produce a key's value; null marks failure.
 */
package miui.globalbrowser.common_business.preload;

/**
 * 加载的逻辑
 */
public interface  Loader<Key,Result> {

    Result load(Key key);


}
