package com.ixranex.richwebview;

import android.app.Activity;

/**
 * The web view's JavaScript handler: holds the activity and the view it serves.
 */
public class NativeBridge {
    private final Activity _activity;
    private final MyWebView _webview;

    public NativeBridge(Activity activity, MyWebView webview) {
        _activity = activity;
        _webview = webview;
    }
}
