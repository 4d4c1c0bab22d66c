// Stand-in for the uni-app / Weex host API (not served): the base of a module that the host
// creates, hands its page instance and forwards activity results to.
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
