// Stand-in for the uni-app / Weex host API (not served): the page instance a module runs in.
// The host delivers a global event to the page's JavaScript listeners; with no page here it is logged.
package com.taobao.weex;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        Log.i("WXSDKInstance", "global event " + eventName + " " + params);
    }
}
