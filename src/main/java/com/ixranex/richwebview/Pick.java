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
    private static final int REQUEST_CODE = 6385;
    private boolean _isLolipop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toTrace("onCreate");

        Bundle bundle = getIntent().getExtras();

        _isLolipop = bundle.getBoolean("IS_LOLLIPOP");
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
        Uri[] uriLolipop = null;
        Uri uri = null;
        toTrace("onActivityResult");
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            if (data != null) {
                if (_isLolipop) {
                    if (MyWebChromeClient.pickMsg2() != null) {
                        uriLolipop = new Uri[]{Uri.parse(data.getDataString())};
                    }
                } else if (MyWebChromeClient.pickMsg1() != null) {
                    uri = data.getData();
                }
            }
        }

        if (_isLolipop) {
            if (MyWebChromeClient.pickMsg2() != null) {
                MyWebChromeClient.pickMsg2().onReceiveValue(uriLolipop);
            }
        } else {
            if (MyWebChromeClient.pickMsg1() != null) {
                MyWebChromeClient.pickMsg1().onReceiveValue(uri);
            }
        }

        MyWebChromeClient.pickMsgNull();

        toTrace("to finish Pick class");
        toTrace("_isLolipop = " + _isLolipop);
        if(_isLolipop){
            if(uriLolipop != null)
                toTrace("uri = " + uriLolipop[0].toString());
            else
                toTrace("uri = null");
        }else{
            if(uri != null)
                toTrace("uri = " + uri.toString());
            else
                toTrace("uri = null");
        }
        DoSomething runner = new DoSomething();
        runner.sendMessageDelayed(new Message(), 1000);  // 1000ms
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

    class DoSomething extends Handler {
        @Override
        public void handleMessage(Message msg) {
            finish();
        }
    }
}
