// Replacement for YCWebView's ToastUtils (library not served): shows a short Toast for the
// application given to init().
package com.ycbjie.webviewlib.utils;

import android.app.Application;
import android.widget.Toast;

public final class ToastUtils {
    private static Application application;

    public static void init(Application app) {
        application = app;
    }

    public static void showToast(String text) {
        Toast.makeText(application, text, Toast.LENGTH_SHORT).show();
    }
}
