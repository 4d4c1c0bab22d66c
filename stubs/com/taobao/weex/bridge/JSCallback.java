// Stand-in for the uni-app / Weex host API (not served): a JavaScript callback handed to a module.
package com.taobao.weex.bridge;

public interface JSCallback {
}
