/*
 * Serves as the native-extension entry point for an AIR app. createContext returns this object,
 * and getFunctions exposes it as the single function "screenRecordController". call parses the
 * JSON string argument into an action and its params, then dispatches to a private handler.
 * Starting a recording chains three steps: ScreenService.init, then checkPermission, then
 * launching CaptureScreenService as a foreground service with the granted result code and Intent.
 * Status maps come back through the callback stored in CV.aneMessageHandler, which tags each one
 * with a callback id held in static fields and sends it as a "native_event" status event.
 */
package com.gardaza.screenrecoder;

import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.gardaza.ane.java.Hashon;
import com.gardaza.ane.java.LogHelper;

import java.util.HashMap;
import java.util.Map;

public class ScreenRecordController extends FREContext implements FREExtension, FREFunction {
    private static final String TAG = "ScreenRecordController";
    /**
     * Both are overwritten on every call with the context that made it and the controller that
     * handled it.
     */
    public static FREContext freContxt;
    public static ScreenRecordController instance;

    /**
     * Each starts as its own name and is replaced by the cbid of the latest abort, start or stop
     * request. The status callback reads these fields when it fires, so an event carries the id
     * stored most recently.
     */
    private static String abortRecordCBID = "abortRecordCBID";
    private static String startRecordCBID = "startRecordCBID";
    private static String stopRecordCBID = "stopRecordCBID";

    @Override
    public FREContext createContext(String s) {
        // Returns itself, so one object acts as the extension, the context and the only exposed
        // function.
        LogHelper.i(TAG,s);
        return this;
    }

    @Override
    public void initialize() {
        LogHelper.i(TAG,"initialize()");
    }

    @Override
    public void dispose() {
        LogHelper.i(TAG,"dispose()");
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> map = new HashMap<>();
        // Only this one name is exposed, and every request reaches call with the action named
        // inside its JSON.
        map.put("screenRecordController", this);//receive message from as
        return map;
    }

    //接收到AS事件
    @Override
    public FREObject call(final FREContext context, FREObject[] freObjects) {
        ScreenRecordController.instance = this;
        ScreenRecordController.freContxt = context;
        LogHelper.i("ScreenRecordController","ane-->java.actionController()");
        try {
            // Only the first argument is read. An empty array throws, and the catch below turns
            // that into a null return.
            FREObject freObject = freObjects[0];
            String json =  freObject==null?null:freObject.getAsString();
            LogHelper.i(TAG,"FREObject.json="+json);

            if(json!=null){
                // The expected shape is {"action": "...", "params": {...}}. A params value that is
                // not a HashMap throws ClassCastException, which is caught below.
                HashMap<String,Object> jsonMap= Hashon.createInstance().fromJson(json);
                if(jsonMap!=null){
                    if(jsonMap.containsKey("action")){
                        String action = (String)jsonMap.get("action");
                        HashMap<String,Object> params = (HashMap<String,Object>)jsonMap.get("params");

                        // Only helloWorld produces a synchronous return value. The other actions
                        // return null and report through status events, if at all.
                        String resultString = null;
                        if("helloWorld".equals(action)){
                            resultString = helloWorld(params);
                        }
                        else if("helloWorldAsync".equals(action)){
                            resultString = helloWorldAsync(params,context);
                        }
                        else if("stopRecord".equals(action)){
                            stopRecord(params,context);
                        }
                        else if("startRecord".equals(action)){
                            startRecordAsync(params,context);
                        }
                        else if("abort".equals(action)){
                            abort(params,context);
                        }
                        else if ("dispose".equals(action)){
                            dispose(params,context);
                        }
                        else{
                            LogHelper.i(TAG,"FREObject."+action+" no found" );
                        }
                        // Once an "action" key is found, call returns here even for unknown
                        // actions. The fall-through log below runs only for null JSON, an unparsed
                        // map, a missing "action" key or a caught exception.
                        return resultString!=null ? FREObject.newObject(resultString) : null;
                    }
                }
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            LogHelper.e(TAG,"FREObject.error="+throwable.toString());
        }
        LogHelper.e(TAG,"FREObject.null");
        return null;
    }

    /**
     * Example: params {"msg":"hi"} returns the JSON of {"result":">>>hi"}. Null params throw,
     * which call catches.
     */
    private  String helloWorld(HashMap<String,Object> params){
        LogHelper.i(TAG,"java.helloWorld()");
        String msg = (String)params.get("msg");
        HashMap<String,Object> hashMap = new HashMap<>();
        hashMap.put("result", ">>>"+msg);
        return Hashon.createInstance().fromHashMap(hashMap);
    }

    /**
     * Gives the same echo as helloWorld, but sends it as a "native_event" status event tagged with
     * the caller's cbid.
     */
    private  String helloWorldAsync(HashMap<String,Object> params,final FREContext context){
        LogHelper.i(TAG,"java.helloWorldAsync()");
        String cbid = (String)params.get("cbid");
        String msg = (String)params.get("msg");
        HashMap<String,Object> hashMap = new HashMap<>();
        hashMap.put("cbid",cbid);
        hashMap.put("result", ">>>"+msg);
        context.dispatchStatusEventAsync("native_event",Hashon.createInstance().fromHashMap(hashMap));
        return  null;
    }

    /**
     * 録画開始の呼び出し
     * @param videoParameter
     * @param context
     */
    private void startRecordAsync(HashMap<String,Object> videoParameter, final FREContext context){

        LogHelper.i(TAG,"java.startRecordAsync(aaaa)");
        // This id tags every status that is neither "stop" nor "abort", which includes starting,
        // started, recording, failed and permission denied.
        startRecordCBID = (String)videoParameter.get("cbid");
        CV.videoParameter = videoParameter;

        //録画状態をAir側に送り
        CallbackManager.MyCallback<Object> statusCallback = CV.aneMessageHandler = new CallbackManager.MyCallback<Object>(){
            @Override
            public void invoke(Object obj) {
                HashMap<String,Object> map = (HashMap<String,Object>)obj;
                String status = (String)map.get("status");
                if("stop".equals(status)){
                    map.put("cbid",stopRecordCBID);
                }
                else if("abort".equals(status)){
                    map.put("cbid",abortRecordCBID);
                }
                else{
                    map.put("cbid",startRecordCBID);
                }

                context.dispatchStatusEventAsync("native_event",Hashon.createInstance().fromHashMap(map));
            }
        };

        //初期化
        LogHelper.i(TAG,"java.startRecordAsync(bbb)");
        // init calls back at once if ScreenService already holds an activity; otherwise it calls
        // back after both encoder lookups finish. Permission is requested only after that.
        ScreenService.createInstance().init(context.getActivity(),new CallbackManager.MyCallback<Object>(){
            @Override
            public void invoke(Object obj) {

                //画面の許可
                LogHelper.i(TAG,"java.startRecordAsync(cccc)");
                ScreenService.createInstance().checkPermission(context.getActivity(), new CallbackManager.MyCallback<Object>() {
                    @Override
                    public void invoke(Object obj) {
                        LogHelper.i(TAG,"controller.invoke1");
                        // A non-null result is an Object[] of {result code, Intent}. Null is
                        // treated as refusal and reported as "permission denied".
                        if( obj != null)
                        {
                            LogHelper.i(TAG,"controller.invoke2");
                            Object[] resultObject = (Object[])obj;
                            LogHelper.i(TAG,"controller.invoke3");
                            int code =   (int)resultObject[0];
                            LogHelper.i(TAG,"controller.invoke4");
                            Intent data =  (Intent)resultObject[1];
                            LogHelper.i(TAG,"controller.invoke5");
                            //フォアグランドサービスの開始
                            CV.captureService = new Intent(context.getActivity() ,CaptureScreenService.class);
                            CV.captureService.putExtra("code",code);
                            CV.captureService.putExtra("data",data);
                            context.getActivity().startForegroundService(CV.captureService);
                            LogHelper.i(TAG,"controller.invoke6");
                        }
                        else
                        {
                            HashMap<String,Object> map = new HashMap<>();
                            map.put("status", "permission denied");

                            //Air側にステートを返す
                            statusCallback.invoke(map);
                        }
                    }
                });
            }
        });


    }

    /**
     * 録画停止の呼び出し
     * @param params
     * @param context
     */
    private void stopRecord(HashMap<String,Object> params, final FREContext context){
        LogHelper.i(TAG,"java.stopRecord()");
        // The id is stored before stopping so that the "stop" status raised by the recorder's
        // onStop carries it.
        stopRecordCBID = (String)params.get("cbid");

        //録画停止
        LogHelper.i(TAG,"java.stopRecord2.mIsAbort="+ScreenService.createInstance().mIsAbort);
        // ScreenService.stopRecord returns early while the status is "starting", but the
        // foreground service below is stopped regardless.
        ScreenService.createInstance().stopRecord();
        //フォアグランドサービス停止
        context.getActivity().stopService(CV.captureService);
        CV.captureService = null;
    }

    private void abort(HashMap<String,Object> params, final FREContext context){
        LogHelper.i(TAG,"java.abort()");
        // ScreenService.abort sets mIsAbort, so onStop reports "abort" with this id and deletes
        // the output file.
        abortRecordCBID = (String)params.get("cbid");
        ScreenService.createInstance().abort();
    }

    private void dispose(HashMap<String,Object> params, final FREContext context){
        // Drops the ScreenService singleton, so a later start runs codec discovery again. The
        // FREContext dispose() above only logs.
        ScreenService.createInstance().dispose();
    }
}
