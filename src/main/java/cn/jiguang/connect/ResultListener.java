/*
 * A one-method callback through which a caller receives a single result of type T.
 */
package cn.jiguang.connect;

public interface ResultListener<T> {
    void onResult(T result);
}
