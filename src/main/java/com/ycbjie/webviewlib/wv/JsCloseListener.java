/*
 * Callback interface whose single boolean method gives a decision back to the caller.
 */
package com.ycbjie.webviewlib.wv;

public interface JsCloseListener {

    /**
     * 监听函数返回值控制是否关闭原生页面，true关，false不关
     */
    boolean onClose();
}
