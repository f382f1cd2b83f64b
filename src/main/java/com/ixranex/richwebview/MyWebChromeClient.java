/*
 * Connects a MyWebView's file-upload and geolocation prompts to the host activity. Each
 * file-chooser request, whether from the older openFileChooser overloads or from
 * onShowFileChooser, cancels any callback still pending for its flow and stores the new one in a
 * static field. It then starts the Pick activity, with extras naming the flow, the accept type and
 * the title. Pick reads those static callbacks back through pickMsg or pickLollipopMsg, delivers
 * the result and clears both with pickMsgNull.
 */
package com.ixranex.richwebview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class MyWebChromeClient extends WebChromeClient {

    private MyWebView _webview;
    private Activity _activity;
    /**
     * Static so the separately started Pick activity can reach the callback without a reference to
     * this client, which also means every instance shares one pending callback per flow.
     */
    private static ValueCallback<Uri> mUploadMessage;
    private static ValueCallback<Uri[]> mLollipopUploadMessage;
    private String _filePickerTitle = "Choose a file";

    public MyWebChromeClient(MyWebView webview, Activity a) {
        _webview = webview;
        _activity = a;
    }

    public static ValueCallback<Uri> pickMsg() {
        return mUploadMessage;
    }

    public static ValueCallback<Uri[]> pickLollipopMsg() {
        return mLollipopUploadMessage;
    }

    public static void pickMsgNull() {
        mUploadMessage = null;
        mLollipopUploadMessage = null;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants the origin access without remembering the decision (last argument false) when the
        // MyWebView has geolocation enabled; otherwise the default WebChromeClient handling
        // applies.
        if (_webview.getGeolocationEnabled()) {
            callback.invoke(origin, true, false);
        } else {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        runPicker(uploadMsg, "");
    }

    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        runPicker(uploadMsg, acceptType);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        runPicker(uploadMsg, acceptType);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        String type = fileChooserParams.getAcceptTypes()[0];
        runLollipopPicker(filePathCallback, type);
        // Returning true tells the WebView that this client takes charge of filePathCallback,
        // which Pick later answers.
        return true;
    }

    private void runPicker(ValueCallback<Uri> uploadMsg, String acceptType) {

        toTrace("runPicker... 1");
        // Reset the uploadMessage
        if (mUploadMessage != null) {mUploadMessage.onReceiveValue(null);}
        toTrace("runPicker... 2");
        // The earlier callback has just been answered with null, so its page stops waiting before
        // this one replaces it.
        mUploadMessage = uploadMsg;

        if(acceptType.length() < 1)
            acceptType = "*/*";

        Intent pickIntent = new Intent(_activity, Pick.class);
        pickIntent.putExtra("IS_LOLLIPOP", false);
        pickIntent.putExtra("CHOOSER_FILE_TYPE", acceptType);
        pickIntent.putExtra("CHOOSER_TITLE", _filePickerTitle);

        // A plain startActivity call: the chosen file comes back through the static callback that
        // Pick reads, not as a result to this activity.
        _activity.startActivity(pickIntent);

        toTrace("runPicker... 3");
    }

    private void runLollipopPicker(ValueCallback<Uri[]> uploadMsg, String acceptType) {
        // Same ordering as runPicker: cancel the pending array callback with null before storing
        // the new one.
        if (mLollipopUploadMessage != null) {mLollipopUploadMessage.onReceiveValue(null);}
        mLollipopUploadMessage = uploadMsg;

        if(acceptType.length() < 1)
            acceptType = "*/*";

        Intent pickIntent = new Intent(_activity, Pick.class);
        pickIntent.putExtra("IS_LOLLIPOP", true);
        pickIntent.putExtra("CHOOSER_FILE_TYPE", acceptType);
        pickIntent.putExtra("CHOOSER_TITLE", _filePickerTitle);

        _activity.startActivity(pickIntent);
    }

    /**
     * Sends a log line tagged with this class's simple name.
     */
    private void toTrace(String str){
        com.myflashlab.dependency.overrideAir.MyExtension.toTrace(ExConst.ANE_NAME, getClass().getSimpleName(), str);
    }
}
