/*
 * Generic single-method callback that hands back one value of type T.
 */
package com.ycbjie.webviewlib.wv;

public interface ResponseCallback<T> {
    void onResult(T data);
}
