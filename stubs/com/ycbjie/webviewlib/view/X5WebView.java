// Replacement for YCWebView's X5WebView (library not served): only its global long-press switch.
package com.ycbjie.webviewlib.view;

public class X5WebView {
    public static boolean isLongClick;
}
