/*
 * Activity that runs a system chooser for one file and hands the result to the WebView upload
 * callback waiting in MyWebChromeClient. onCreate reads the extras set by the chrome client,
 * builds a get-content intent for the accept type, wraps it in a titled chooser and starts it for
 * a result. onActivityResult uses the IS_LOLLIPOP flag to pick the array or single-URI callback
 * and delivers the chosen URI, or null when nothing usable came back. It then clears both static
 * callbacks and finishes itself after a one-second delay through FinishHandler.
 */
package com.ixranex.richwebview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.ipaulpro.afilechooser.utils.FileUtils;

public class Pick extends Activity {
    /**
     * Compared in onActivityResult; a result carrying any other code is treated like a cancel.
     */
    private static final int REQUEST_CODE = 6385;
    /**
     * Taken from the IS_LOLLIPOP extra; it decides which static callback receives the result and
     * how the URI is packaged.
     */
    private boolean _isLollipop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toTrace("onCreate");

        Bundle bundle = getIntent().getExtras();

        _isLollipop = bundle.getBoolean("IS_LOLLIPOP");
        String acceptType = bundle.getString("CHOOSER_FILE_TYPE");
        Intent pickApp = FileUtils.createGetContentIntent(acceptType);
        String filePickerTitle = bundle.getString("CHOOSER_TITLE");

        Intent intent = Intent.createChooser(pickApp, filePickerTitle);

        try {
            startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException ex) {
            toTrace(ex.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri[] uriLollipop = null;
        Uri uri = null;
        toTrace("onActivityResult");
        // A different request code, a cancel or missing data leaves both results null, and that
        // null is still delivered, telling the page no file was chosen.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                if (_isLollipop) {
                    if (MyWebChromeClient.pickLollipopMsg() != null) {
                        // The array flow parses the data string into a one-element array; the
                        // single-URI flow below uses getData directly.
                        uriLollipop = new Uri[]{Uri.parse(data.getDataString())};
                    }
                } else if (MyWebChromeClient.pickMsg() != null) {
                    uri = data.getData();
                }
            }
        }

        // The callback is answered even when the result is null, so the page is never left waiting
        // on this chooser.
        if (_isLollipop) {
            if (MyWebChromeClient.pickLollipopMsg() != null) {
                MyWebChromeClient.pickLollipopMsg().onReceiveValue(uriLollipop);
            }
        } else {
            if (MyWebChromeClient.pickMsg() != null) {
                MyWebChromeClient.pickMsg().onReceiveValue(uri);
            }
        }

        // Runs after delivery, so the next chooser request finds no stale callback to cancel.
        MyWebChromeClient.pickMsgNull();

        toTrace("to finish Pick class");
        toTrace("_isLollipop = " + _isLollipop);
        if(_isLollipop){
            if(uriLollipop != null)
                toTrace("uri = " + uriLollipop[0].toString());
            else
                toTrace("uri = null");
        }else{
            if(uri != null)
                toTrace("uri = " + uri.toString());
            else
                toTrace("uri = null");
        }
        FinishHandler finishHandler = new FinishHandler();
        // Finishing is deferred by 1000 ms: the handler is bound to this thread's looper and calls
        // finish when the empty message arrives.
        finishHandler.sendMessageDelayed(new Message(), 1000);  // 1000ms
    }

    @Override
    protected void onPause() {
        super.onPause();
        toTrace("onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        toTrace("onResume");
    }

    @Override
    protected void onStart() {
        super.onStart();
        toTrace("onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        toTrace("onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        toTrace("onDestroy");
    }

    private void toTrace(String str){
        com.myflashlab.dependency.overrideAir.MyExtension.toTrace(ExConst.ANE_NAME, getClass().getSimpleName(), str);
    }

    /**
     * Inner handler whose only job is to close this activity when its message is handled.
     */
    class FinishHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    }
}
