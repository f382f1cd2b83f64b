/*
 * A WebView subclass that holds its own references to its chrome and webview clients, a
 * NativeBridge, a Base64 copy of the bridge script and a geolocation flag for other classes to
 * read. Window, focus and visibility callbacks only write to the trace log. Scroll positions are
 * sent to ActionScript as JSON status events, but only after listenToScrollingEvent(true).
 */
package com.ixranex.richwebview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class MyWebView extends WebView {

    private MyWebChromeClient _chromeClient;
    private MyWebViewClient _webviewClient;
    private NativeBridge _jsHandler;
    private String _bridgeJsBase64;
    private boolean _geolocationEnabled;

	public MyWebView(Context context) {
		super(context);
	}

    // Keeps its own reference besides installing the client, so getClient_chrome returns this same
    // object.
    public void setClient_chrome(MyWebChromeClient client)
    {
        _chromeClient = client;
        super.setWebChromeClient(client);
    }

    public void setClient_webview(MyWebViewClient client)
    {
        _webviewClient = client;
        super.setWebViewClient(client);
    }

    public MyWebViewClient getClient_webview()
    {
        return _webviewClient;
    }

    public MyWebChromeClient getClient_chrome()
    {
        return _chromeClient;
    }

    // Only stored here; nothing in this class acts on it.
    public void setGeolocationEnabled(boolean value)
    {
        _geolocationEnabled = value;
    }
    public boolean getGeolocationEnabled()
    {
        return _geolocationEnabled;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return super.onCheckIsTextEditor();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            // The JSON holds the view id and focus state but is only traced, not dispatched.
            JSONObject jso = new JSONObject();
            jso.put("id", getId());
            jso.put("hasWindowFocus", hasFocus);

            toTrace("ExConst.WINDOW_FOCUS_CHANGED: " + jso.toString());

        } catch (Exception e) {
            toTrace(e.getMessage());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        toTrace("onAttachedToWindow");
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        toTrace("onFocusChanged, focused: " + focused);

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        String p;
        // Unknown visibility values trace an empty name.
        switch (visibility) {
            case View.VISIBLE:
                p = "VISIBLE";
                break;
            case View.INVISIBLE:
                p = "INVISIBLE";
                break;
            case View.GONE:
                p = "GONE";
                break;
            default:
                p = "";
                break;
        }
        toTrace("onVisibilityChanged, visibility: " + p);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        String p;
        // Same mapping as onVisibilityChanged, but for the window holding this view.
        switch (visibility) {
            case View.VISIBLE:
                p = "VISIBLE";
                break;
            case View.INVISIBLE:
                p = "INVISIBLE";
                break;
            case View.GONE:
                p = "GONE";
                break;
            default:
                p = "";
                break;
        }
        toTrace("onWindowVisibilityChanged, visibility: " + p);
    }

    public void setBridgeJs(String value) {
        try {
            // UTF-8 bytes are encoded with NO_WRAP, so the result has no line breaks. On failure
            // the previous value is kept and the error is traced.
            _bridgeJsBase64 = Base64.encodeToString(value.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (Exception e) {
            toTrace(e.getMessage());
        }
    }

    public String getBridgeJsBase64() {
        return _bridgeJsBase64;
    }

    public NativeBridge get_jsHandler() {
        return _jsHandler;
    }

    public void set_jsHandler(Activity act, MyWebView wv) {
        // Builds a new NativeBridge on each call, replacing the previous one. The view is taken as
        // a parameter rather than using this.
        this._jsHandler = new NativeBridge(act, wv);
    }

    private void toTrace(String msg)
    {
        com.myflashlab.dependency.overrideAir.MyExtension.toTrace(ExConst.ANE_NAME, getClass().getSimpleName(), msg);
    }

    public void listenToScrollingEvent(boolean value)
    {
        // The scroll listener API exists only from API 23 (M) onward, so on older releases both
        // enabling and disabling do nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (value) {
                setOnScrollChangeListener(new OnScrollChangeListener() {
                    @Override
                    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

                        try {
                            JSONObject jso = new JSONObject();
                            // The event is dispatched with ExConst.SCROLLING as the code and the
                            // JSON as the level, for example {"id":5,"x":0,"y":120}.
                            jso.put("id", getId());
                            jso.put("x", scrollX);
                            jso.put("y", scrollY);

                            MyExtension.toDispatch(ExConst.SCROLLING, jso.toString());
                        } catch (Exception e) {
                            toTrace(e.getMessage());
                        }
                    }
                });
            } else {
                // Removes the listener so scroll events stop being dispatched.
                setOnScrollChangeListener(null);
            }
        }
    }
}
