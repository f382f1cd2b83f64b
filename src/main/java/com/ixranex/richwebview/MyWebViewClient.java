/*
 * Reports a MyWebView's page lifecycle and load errors to the extension as JSON events, and can
 * hold back navigations until the host approves them. Each callback builds an object with the
 * view's id plus "url" or "error" and dispatches it under an ExConst event name; any exception
 * while building it is only traced. While page-starting listening is on, shouldOverride blocks
 * each new URL, remembers it and emits PAGE_STARTING. The host then calls continueLoadingTheURL,
 * which sets a one-shot pass and loads that URL. After every page finishes, a bridge script is
 * injected into it.
 */
package com.ixranex.richwebview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class MyWebViewClient extends WebViewClient {
    private MyWebView _webview;
    /**
     * URL most recently held back by shouldOverride; continueLoadingTheURL loads it, so it must
     * have been set by a PAGE_STARTING first.
     */
    private String _urlToBeLoaded;

    private boolean _isListeningToPageStartingEvent = false;
    /**
     * One-shot pass set by continueLoadingTheURL, consumed by the next shouldOverride check or
     * cleared by onPageStarted.
     */
    private boolean _shouldContinueLoadingTheURL = false;

    public MyWebViewClient(MyWebView webview) {
        _webview = webview;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);

        try {
            JSONObject obj = new JSONObject();

            obj.put("id", _webview.getId());
            obj.put("error", error.toString());

            MyExtension.toDispatch(ExConst.ERROR_SSL, obj.toString());
        } catch (Exception e) {
            toTrace(e.getMessage());
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        try {
            JSONObject obj = new JSONObject();

            obj.put("id", _webview.getId());
            obj.put("error", error.toString());

            MyExtension.toDispatch(ExConst.ERROR, obj.toString());
        } catch (Exception e) {
            toTrace(e.getMessage());
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Clearing the pass once a page really starts keeps an unused approval from letting a
        // later, unapproved navigation through.
        _shouldContinueLoadingTheURL = false;
        super.onPageStarted(view, url, favicon);

        try {
            JSONObject obj = new JSONObject();

            obj.put("id", _webview.getId());
            obj.put("url", url);

            MyExtension.toDispatch(ExConst.PAGE_STARTED, obj.toString());

        } catch (Exception e) {
            toTrace(e.getMessage());
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Injection is requested before PAGE_FINISHED is dispatched.
        injectJS();

        super.onPageFinished(view, url);

        try {
            JSONObject obj = new JSONObject();

            obj.put("id", _webview.getId());
            obj.put("url", url);

            MyExtension.toDispatch(ExConst.PAGE_FINISHED, obj.toString());

        } catch (Exception e) {
            toTrace(e.getMessage());
        }
    }

    private boolean shouldOverride(String url){
        toTrace("shouldOverrideUrlLoading");

        toTrace("shouldOverrideUrlLoading, _isListeningToPageStartingEvent: " + _isListeningToPageStartingEvent);
        toTrace("shouldOverrideUrlLoading, _shouldContinueLoadingTheURL: " + _shouldContinueLoadingTheURL);

        // Returning true cancels the navigation in the WebView, so blocking is the default here.
        boolean result = true;

        if (_isListeningToPageStartingEvent){
            // Example: with listening on, a link to X arrives with the pass unset, so X is stored,
            // PAGE_STARTING is sent and X is blocked. The host calls continueLoadingTheURL,
            // setting the pass and loading X; if that load reaches this check, it returns false
            // and clears the pass.
            if (_shouldContinueLoadingTheURL){
                result = false;
                _shouldContinueLoadingTheURL = false;
            }else{
                _urlToBeLoaded = url;
                try {
                    JSONObject obj = new JSONObject();

                    obj.put("id", _webview.getId());
                    obj.put("url", _urlToBeLoaded);

                    MyExtension.toDispatch(ExConst.PAGE_STARTING, obj.toString());
                } catch (Exception e) {
                    toTrace(e.getMessage());
                }
            }
        }else{
            // With listening off, every navigation proceeds normally and no PAGE_STARTING is sent.
            result = false;
        }

        return result;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Newer WebView entry point; the String overload below serves older releases, and both
        // share shouldOverride.
        return shouldOverride(request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldOverride(url);
    }

    private void injectJS(){
        toTrace("injectJS... BEGIN");

        try {
            // The bridge source arrives Base64-encoded and is decoded in the page with atob, so
            // quotes or line breaks in it cannot break the single-quoted literal. The decoded
            // script is appended to the head as a script element.
            _webview.loadUrl("javascript:" +
                    "(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var script = document.createElement('script');" +
                    "script.type = 'text/javascript';" +
                    "script.innerHTML = window.atob('" + _webview.getBridgeJsBase64() + "');" +
                    "parent.appendChild(script)" +
                    "})()");
        } catch (Exception e) {
            toTrace(e.getMessage());
        }

        toTrace("injectJS... END");
    }

    public void set_isListeningToPageStartingEvent(boolean bool){
        toTrace("set_isListeningToPageStartingEvent: " + bool);

        _isListeningToPageStartingEvent = bool;
    }

    public void continueLoadingTheURL(){
        // The pass is set before loadUrl so it is already in place when the held-back URL is
        // checked.
        _shouldContinueLoadingTheURL = true;
        _webview.loadUrl(_urlToBeLoaded);
    }

    private void toTrace(String str){
        com.myflashlab.dependency.overrideAir.MyExtension.toTrace(ExConst.ANE_NAME, getClass().getSimpleName(), str);
    }
}
