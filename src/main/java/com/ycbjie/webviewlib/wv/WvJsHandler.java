package com.ycbjie.webviewlib.wv;

public interface WvJsHandler<T, R> {

    /**
     * 方法参数 callBack 将返回结果 哪来的 去 回哪里
     */
    void handler(T data, ResponseCallback<R>  callBack);
}
