/*
 * Plain holder of five package-visible message fields, each starting null.
 */
package com.ycbjie.webviewlib.wv;

public class WvMessage {
    Object data = null;
    String callbackId = null;
    String handlerName = null;

    String responseId = null;
    Object responseData = null;
}
