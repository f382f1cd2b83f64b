/*
 * A test screen whose Start, Stop and Close buttons drive screen recording. Start walks three
 * permissions through setupPermission and onRequestPermissionsResult, which share
 * requestPermissionIndex. After the last grant, startRecord initializes ScreenService and asks it
 * for capture permission. It then starts CaptureScreenService in the foreground with the returned
 * result code and intent. Status maps go to a handler kept in CV.aneMessageHandler, which shows
 * them in textView1. Stop ends the recording and stops the service held in CV.captureService.
 */
package com.gardaza.screenrecoder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.gardaza.ane.java.LogHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class TestActivity extends Activity {

	private static final String TAG = "MainActivity";

	private TextView textView1 = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);

		// 开始
		Button btn = findViewById(R.id.btnStart);
		btn.setOnClickListener(start_onClick);

		// 停止
		btn = findViewById(R.id.btnStop);
		btn.setOnClickListener(stop_onClick);

		// 关闭
		btn = findViewById(R.id.btnClose);
		btn.setOnClickListener(close_onClick);

		textView1 = findViewById(R.id.textView1);
	}

	/**
	 * Parallel to requestPermissionCodeList: the permission at index i is requested with the code
	 * at the same index, so the two arrays must keep the same length and order.
	 */
	private String[] requestPermissionList = new String[] {
		Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.RECORD_AUDIO
	};
	private int[] requestPermissionCodeList = new int[] {
		101,
		102,
		103
	};
	/**
	 * The index of the permission now awaiting an answer. It goes back to 0 when a permission is
	 * refused or once all of them are granted.
	 */
	private int requestPermissionIndex = 0;
	/**
	 * Always returns true. With nowCount 3, which equals the list length, no request is made and
	 * recording starts.
	 */
	private boolean setupPermission(Activity activity, int nowCount) {
		Log.i(TAG, "setupPermission=" + nowCount);
		// Permissions are requested one at a time; recording starts after the last one
		if (nowCount < requestPermissionList.length) {
			activity.requestPermissions(
					new String[] {
						requestPermissionList[nowCount]
					},
					requestPermissionCodeList[nowCount]
			);
		} else {
			requestPermissionIndex = 0;
			startRecord();
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// The expected code comes from the current index; a result with any other request code is
		// ignored. For example, after READ_EXTERNAL_STORAGE is granted the index is 1, so only
		// code 102 is accepted.
		String permissionStr = requestPermissionList[requestPermissionIndex];
		int permissionCode = requestPermissionCodeList[requestPermissionIndex];
		Log.i(TAG, "permissionStr=" + permissionStr + "," + permissionCode);
		if (requestCode == permissionCode) {
			// Only one permission is requested per call, so only the first result matters. An
			// interrupted request gives no result and counts as refused.
			Log.i(TAG, "grantResults =" + Arrays.toString(grantResults));
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				requestPermissionIndex ++;
				setupPermission(TestActivity.this, requestPermissionIndex);
			} else {
				requestPermissionIndex = 0;
				Toast.makeText(this, "need your permission", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void startRecord2() throws IOException {
	}
	
	private void startRecord()  {
		// The same handler is stored in CV.aneMessageHandler. It expects a map with "status" and,
		// while recording, "time": status "recording" with time 5 shows "recording...5". On "stop"
		// the text becomes the absolute path of the video file.
		final CallbackManager.MyCallback<Object> aneMessageHandler = CV.aneMessageHandler = new CallbackManager.MyCallback<Object>() {

			@Override
			public void invoke(Object body) {
				HashMap<String, Object> result = (HashMap<String, Object>)body;
				String status = result.get("status").toString();
				String text = status;
				if(status.equals("recording")){
					text += "..." + result.get("time");
				}
				LogHelper.i(TAG, status);
				textView1.setText(text);
				if(status.equals("stop")){
					textView1.setText(ScreenService.createInstance().full_video_path.getAbsolutePath());
				}
			}
		};
		// Capture permission is only requested after init's callback fires. A non-null body is an
		// Object[] holding the result code and then the permission Intent; a null body means
		// refusal.
		ScreenService.createInstance().init(this, new CallbackManager.MyCallback<Object>(){

			@Override
			public void invoke(Object data) {
				ScreenService.createInstance().checkPermission(TestActivity.this,
						new CallbackManager.MyCallback<Object>(){

							@Override
							public void invoke(Object body) {
								HashMap<String, Object> result = new HashMap<String, Object>();
					LogHelper.i(TAG, "CallbackManager.invoke=" + (body != null));
					if (body != null) {
						result.put("status", "permission success");
						aneMessageHandler.invoke(result);
						Object[] data = (Object[]) body;
						int resultCode = (int) data[0];
						Intent intent = (Intent) data[1];

						// Kept in CV.captureService so the Stop button can later stop this same
						// service.
						CV.captureService = new Intent(
								TestActivity.this,
								CaptureScreenService.class
						);
						CV.captureService.putExtra("code", resultCode);
						CV.captureService.putExtra("data", intent);
						startForegroundService(CV.captureService);
					} else {
						result.put("status", "permission denied");
						aneMessageHandler.invoke(result);
					}
								}

					});
			}

		});
	}

	private View.OnClickListener start_onClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			Log.i(TAG, "start_onClick1");
			// Each press restarts the permission walk from index 0, whatever earlier presses
			// reached.
			Log.i(TAG, "start_onClick2=" + setupPermission(TestActivity.this, 0));
		}
	};

	private View.OnClickListener stop_onClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			Log.i(TAG, "stop_onClick");
			// This call is made even if recording was never started.
			ScreenService.createInstance().stopRecord();
			// Nothing to stop before a start, or after an earlier stop.
			if (CV.captureService != null)
				stopService(CV.captureService);   
			// Clearing the field makes a later Stop skip stopService.
			CV.captureService    = null;
		}
	};

	private void toast(String text) {
		Toast.makeText(
				this,
				text,
				Toast.LENGTH_LONG).show();
	}


	private View.OnClickListener close_onClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// Only ends the activity; no recording or service is stopped here.
			finish();
		}
	};

}
