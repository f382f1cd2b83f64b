/*
 * getFunctions maps two names to FREFunctions. The first parses its JSON argument, builds a
 * MyWebView with its chrome client, view client and JavaScript handler, applies the options, adds
 * it full size over the activity's content, keeps it in _webview, and loads the url. The second
 * forwards to the kept view's client. dispose removes and destroys the kept view. Only the most
 * recently opened view is kept: a second openWebView replaces the reference without removing the
 * first view.
 */
package com.ixranex.richwebview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Joins the web view to AIR. "openWebView" takes one JSON text {url, bridgeJs, geolocation,
 * scrollEvents, pageStartingEvent}, opens a MyWebView over AIR's activity and returns its id;
 * "continueLoadingTheURL" lets a held navigation load.
 */
public class MyContext extends FREContext {

    private MyWebView _webview;

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("openWebView", new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                try {
                    // The view's id goes back as a string. A missing argument, bad JSON or a
                    // failure while building the view is traced, and null is returned instead.
                    return FREObject.newObject(String.valueOf(openWebView(new JSONObject(args[0].getAsString()))));
                } catch (Exception e) {
                    toTrace(e.toString());
                    return null;
                }
            }
        });
        functions.put("continueLoadingTheURL", new FREFunction() {
            @Override
            public FREObject call(FREContext context, FREObject[] args) {
                if (_webview != null) {
                    // Does nothing when no view has been opened.
                    _webview.getClient_webview().continueLoadingTheURL();
                }
                return null;
            }
        });
        return functions;
    }

    private int openWebView(JSONObject params) {
        Activity activity = getActivity();
        MyWebView webview = new MyWebView(activity);
        // This generated id is what AIR receives to refer to the view.
        webview.setId(View.generateViewId());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setClient_chrome(new MyWebChromeClient(webview, activity));
        MyWebViewClient client = new MyWebViewClient(webview);
        webview.setClient_webview(client);
        webview.set_jsHandler(activity, webview);
        webview.setBridgeJs(params.optString("bridgeJs"));
        // The opt getters read a missing key as empty text or false, so every option is optional.
        webview.setGeolocationEnabled(params.optBoolean("geolocation"));
        webview.listenToScrollingEvent(params.optBoolean("scrollEvents"));
        client.set_isListeningToPageStartingEvent(params.optBoolean("pageStartingEvent"));
        activity.addContentView(webview, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _webview = webview;
        webview.loadUrl(params.optString("url"));
        return webview.getId();
    }

    @Override
    public void dispose() {
        if (_webview != null) {
            // The view is taken out of its parent before it is destroyed.
            ViewGroup parent = (ViewGroup) _webview.getParent();
            if (parent != null) {
                parent.removeView(_webview);
            }
            _webview.destroy();
            _webview = null;
        }
    }

    private void toTrace(String str) {
        com.myflashlab.dependency.overrideAir.MyExtension.toTrace(ExConst.ANE_NAME, getClass().getSimpleName(), str);
    }
}
