/*
 * Turns a raw response string into a value of type T.
 */
package miui.globalbrowser.common.retrofit;

/**
 * @Description 返回值解析器
 */
public interface Parser<T> {
    T parseData(String data);
}
