/*
 * Bridges an Adobe AIR native extension to Android screen recording. The class serves as both
 * extension and context, and exposes one function, "actionController", whose call decodes a JSON
 * string holding an action name and params, then dispatches on the name. Synchronous actions
 * return a JSON string to the caller; asynchronous ones return null and report later through
 * "native_event" status events tagged with the caller's cbid. Recording goes through the
 * ScreenService singleton in order: init, then checkPermission, then startRecord, each step
 * started from the previous step's callback.
 */
package com.gardaza.screenrecoder;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.gardaza.ane.java.Hashon;
import com.gardaza.ane.java.LogHelper;

import java.util.HashMap;
import java.util.Map;

public class ActionController extends FREContext implements FREExtension, FREFunction {
	private static final String TAG = "ActionController";

	/**
	 * Set on each call to call(), together with freContxt; both stay null until the first call.
	 */
	public static ActionController instance = null;
	public static FREContext freContxt = null;

	@Override
	public FREContext createContext(String contextType) {
		LogHelper.i(TAG, contextType);
		// Returns this same object for every context type, so extension and context share one
		// object.
		return this;
	}

	@Override
	public void initialize() {
		LogHelper.i(TAG, "initialize()");
	}

	@Override
	public void dispose() {
		LogHelper.i(TAG, "dispose()");
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		// The only entry point exposed to ActionScript; every action goes through call().
		functionMap.put("actionController", this);
		return functionMap;
	}

	@Override
	public FREObject call(FREContext freContext, FREObject[] freObject) {

		instance = this;
		freContxt = freContext;
		LogHelper.i(TAG, "ane-->java.actionController()");

		try {
			// Only the first argument is read; a null argument skips dispatch and ends at the null
			// return below.
			String jsonStr = freObject[0] == null ? null : freObject[0].getAsString();
			LogHelper.i(TAG, "FREObject.json=" + jsonStr);

			if (jsonStr != null) {
				HashMap<String, Object> jsonObj = Hashon.createInstance().fromJson(jsonStr);
				if (jsonObj != null && jsonObj.containsKey("action")) {

					String action = (String) jsonObj.get("action");
					// If params is absent, handlers that read it throw, and the catch below turns
					// that into a null return.
					HashMap params = (HashMap) jsonObj.get("params");

					String resultStrs = null;
					// Only helloWorld yields a non-null result. For example,
					// {"action":"helloWorld","params":{"msg":"hi"}} returns {"result":">>>hi"}.
					if ("helloWorld".equals(action))
						resultStrs = helloWorld(params);
					else if ("helloWorldAsync".equals(action))
						resultStrs = helloWorldAsync(params, freContext);
					else if ("stopRecord".equals(action))
						stopRecord(params, freContext);
					else if ("startRecord".equals(action))
						startRecordAsync(params, freContext);
					else if ("abort".equals(action))
						abort(params, freContext);
					else if ("dispose".equals(action))
						dispose(params, freContext);
					else {
						LogHelper.i(TAG, "FREObject." + action + " no found");
					}

					return (resultStrs == null ? null : FREObject.newObject(resultStrs));
				}
			}
		} catch (Throwable throwable) {
			// Any failure, such as a bad cast or a missing params key, is logged and falls through
			// to the null return.
			throwable.printStackTrace();
			LogHelper.e(TAG, "FREObject.error=" + throwable.toString());
		}
		LogHelper.e(TAG, "FREObject.null");
		return null;
	}

	//Test
	private String helloWorld(HashMap<String, Object> params) {
		LogHelper.i(TAG, "java.helloWorld()");
		// A missing msg gives the text ">>>null", because string concatenation accepts null.
		String msg = (String) params.get("msg");
		HashMap result = new HashMap();
		result.put("result", ">>>" + msg);
		return Hashon.createInstance().fromHashMap(result);
	}

	//Test
	private String helloWorldAsync(HashMap<String, Object> params, final FREContext freContext) {
		LogHelper.i(TAG, "java.helloWorldAsync()");
		final String cbid = (String) params.get("cbid");
		String msg = (String) params.get("msg");

		// cbid is echoed back so the ActionScript side can match this event to its request.
		HashMap result = new HashMap();
		result.put("cbid", cbid);
		result.put("result", ">>>" + msg);
		//异步回复
		freContext.dispatchStatusEventAsync("native_event", Hashon.createInstance().fromHashMap(result));

		return null;
	}

	//启动录制
	private void startRecordAsync(final HashMap<String, Object> params, final FREContext freContext) {
		LogHelper.i(TAG, "java.startRecordAsync()");

		final String cbid = (String) params.get("cbid");
		final String path = (String) params.get("path");
		// Each value goes through toString and parseInt, so a missing key or non-integer text
		// throws before any recording work starts.
		int width = Integer.parseInt(params.get("width").toString());
		int height = Integer.parseInt(params.get("height").toString());
		int bitrate = Integer.parseInt(params.get("bitrate").toString());
		int fps = Integer.parseInt(params.get("fps").toString());

		// Used both for recording status reports and for the permission-denied case; each result
		// must be a HashMap, which gets the cbid added before being sent as JSON.
		final CallbackManager.MyCallback statusEvent = new CallbackManager.MyCallback<Object>() {
			@Override
			public void invoke(Object result) {

				HashMap status = (HashMap) result;
				status.put("cbid", cbid);
				//异步回复
				freContext.dispatchStatusEventAsync("native_event", Hashon.createInstance().fromHashMap(status));
			}
		};

		// The permission check runs only after init calls back, and recording starts only after
		// the permission callback; the init result itself is ignored.
		ScreenService.createInstance().init(freContext.getActivity(), new CallbackManager.MyCallback<Object>() {
			@Override
			public void invoke(Object result) {

				ScreenService.createInstance().checkPermission(freContext.getActivity(), new CallbackManager.MyCallback<Object>() {

					@Override
					public void invoke(Object result) {
						// A null result means permission was refused; otherwise it is an Object
						// array holding the result code and the Intent that the projection is made from.
						if (result != null) {

							Object[] objs = (Object[]) result;
							int resultCode = (int) objs[0];
							Intent data = (Intent) objs[1];
							/**
							 * 开始录制
							 */
							MediaProjectionManager manager = (MediaProjectionManager) freContext.getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
							// The projection is built from the result code and Intent delivered by
							// the permission grant.
							ScreenService.createInstance().startRecord(path, width, height, fps, bitrate, manager.getMediaProjection(resultCode, data), statusEvent);


						} else {
							HashMap statusHashMap = new HashMap();
							statusHashMap.put("status", "permission denied");
							statusEvent.invoke(statusHashMap);
						}
					}
				});
			}
		});


	}

	private void stopRecord(final HashMap<String, Object> params, final FREContext freContext) {
		LogHelper.i(TAG, "java.stopRecord()");
		// params and freContext go unused; the stop request goes straight to the ScreenService
		// singleton.
		ScreenService.createInstance().stopRecord();
	}

	/**
	 * 中止录制
	 *
	 * @param params
	 * @param freContext
	 */
	private void abort(HashMap<String, Object> params, FREContext freContext) {
		LogHelper.i(TAG, "java.abort()");

		ScreenService.createInstance().abort();
	}

	private void dispose(HashMap<String, Object> params, FREContext freContext) {
		// This overload, not the no-argument lifecycle dispose(), handles the "dispose" action.
		ScreenService.createInstance().dispose();
	}
}
