/*
 * Single-method callback that hands one boolean result to its implementer.
 */
package com.ycbjie.webviewlib.wv;

public interface MethodExistCallback {
    void onResult(boolean value);
}
