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
    private static ValueCallback<Uri> mUploadMessage1;
    private static ValueCallback<Uri[]> mUploadMessage2;
    private String _filePickerTitle = "Choose a file";

    public MyWebChromeClient(MyWebView webview, Activity a) {
        _webview = webview;
        _activity = a;
    }

    public static ValueCallback<Uri> pickMsg1() {
        return mUploadMessage1;
    }

    public static ValueCallback<Uri[]> pickMsg2() {
        return mUploadMessage2;
    }

    public static void pickMsgNull() {
        mUploadMessage1 = null;
        mUploadMessage2 = null;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        if (_webview.getGeolocationEnabled()) {
            callback.invoke(origin, true, false);
        } else {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        runPicker1(uploadMsg, "");
    }

    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        runPicker1(uploadMsg, acceptType);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        runPicker1(uploadMsg, acceptType);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        String type;
        type = fileChooserParams.getAcceptTypes()[0];
        runPicker2(filePathCallback, type);
        return true;
    }

    private void runPicker1(ValueCallback<Uri> uploadMsg, String acceptType) {

        toTrace("runPicker1... 1");
        // Reset the uploadMessage
        if (mUploadMessage1 != null) {mUploadMessage1.onReceiveValue(null);}
        toTrace("runPicker1... 2");
        mUploadMessage1 = uploadMsg;

        if(acceptType.length() < 1)
            acceptType = "*/*";

        Intent pickIntent = new Intent(_activity, Pick.class);
        pickIntent.putExtra("IS_LOLLIPOP", false);
        pickIntent.putExtra("CHOOSER_FILE_TYPE", acceptType);
        pickIntent.putExtra("CHOOSER_TITLE", _filePickerTitle);

        _activity.startActivity(pickIntent);

        toTrace("runPicker1... 3");
    }

    private void runPicker2(ValueCallback<Uri[]> uploadMsg, String acceptType) {
        if (mUploadMessage2 != null) {mUploadMessage2.onReceiveValue(null);}
        mUploadMessage2 = uploadMsg;

        if(acceptType.length() < 1)
            acceptType = "*/*";

        Intent pickIntent = new Intent(_activity, Pick.class);
        pickIntent.putExtra("IS_LOLLIPOP", true);
        pickIntent.putExtra("CHOOSER_FILE_TYPE", acceptType);
        pickIntent.putExtra("CHOOSER_TITLE", _filePickerTitle);

        _activity.startActivity(pickIntent);
    }

    private void toTrace(String str){
        com.myflashlab.dependency.overrideAir.MyExtension.toTrace(ExConst.ANE_NAME, getClass().getSimpleName(), str);
    }
}
