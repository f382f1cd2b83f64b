/*
 * Asks for screen-capture consent and returns the outcome to the callback registered in
 * CallbackManager under the "cbid" extra. onCreate opens the system capture prompt.
 * onActivityResult then reports [resultCode, data] on consent, or null on refusal or on an
 * unexpected request code, and the activity finishes in every case. The runtime-permission arrays
 * and index are used only when onRequestPermissionsResult is delivered.
 */
package com.gardaza.screenrecoder;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.widget.Toast;

import com.gardaza.ane.java.LogHelper;

public class GrantPermissionActivity extends Activity {
	private static final String TAG = "MyGrantPermissionActivity";
	private static final int RESULT_CODE_OK = -1;
	private static final int RESULT_CODE_FAIL = 0;
	private static final int MEDIA_PERMISSION_CODE = 1;
	private String referenceId;
	private MediaProjectionManager mMediaProjectionManager;
	/**
	 * This array runs parallel to the code list below: entry i there is the request code expected
	 * for permission i.
	 */
	private String[] requestPermissionList = {
					"android.permission.READ_EXTERNAL_STORAGE",
					"android.permission.WRITE_EXTERNAL_STORAGE",
					"android.permission.RECORD_AUDIO"
	};

	private int[] requestPermissionCodeList = {
					101,
					102,
					103
	};

	/**
	 * Index into both arrays; it advances on each grant and resets to 0 on a denial.
	 */
	private int requestPermissionIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LogHelper.i(TAG, "LifeCycle: onCreate");

		referenceId = getIntent().getStringExtra("cbid");

		LogHelper.i(TAG, "cbid: " + referenceId);

		// Without a cbid there is no one to report to, so the activity closes without asking.
		if (referenceId == null) {
			finish();
			return;
		}
		setupMediaProjectionPermission();
	}

	private void setupMediaProjectionPermission() {
		LogHelper.i(TAG, "setupMediaProjectionPermission 1");
		mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
		LogHelper.i(TAG, "setupMediaProjectionPermission 2");
		startActivityForResult(mMediaProjectionManager.createScreenCaptureIntent(), MEDIA_PERMISSION_CODE);
		LogHelper.i(TAG, "setupMediaProjectionPermission 3");
	}

	private void setupCommonPermission(int permissionIndex) {
		LogHelper.i(TAG, "setupPermissionA=" + permissionIndex);

		// Both branches end in allPermissionOK, so the index only changes what is logged.
		if (permissionIndex < requestPermissionList.length) {
			allPermissionOK();
		} else {
			LogHelper.i(TAG, "setupPermission ok");
			allPermissionOK();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		LogHelper.i(TAG, "onRequestPermissionsResult, get requestCode:" + requestCode);

		// The entry is read before the request code is compared. For example, index 1 expects code
		// 102 for WRITE_EXTERNAL_STORAGE.
		String permissionStr = requestPermissionList[requestPermissionIndex];
		int permissionCode = requestPermissionCodeList[requestPermissionIndex];

		LogHelper.i(TAG, "permissionStr=" + permissionStr + "," + permissionCode);
		if (requestCode == permissionCode) {
			// Only the first result is checked, so each request is expected to carry one
			// permission.
			LogHelper.i(TAG, "grantResults[0] =" + grantResults[0]);
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				//已经获取权限
				setupCommonPermission(++requestPermissionIndex);
			} else {
				requestPermissionIndex = 0;
				//没有获取到权限，做特殊处理
				Toast.makeText(this, "need your permission", Toast.LENGTH_SHORT).show();
				mediaProjectionFailed();
			}
		}
	}

	private int _myResultCode = -1;
	private Intent _myResultData = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogHelper.i(TAG, "onActivityResult, get requestCode:" + requestCode + ", result code:" + resultCode);

		// Once consent data is stored, any later result is ignored, so the caller is not reported
		// to twice.
		if (_myResultData != null)
			return;

		if (requestCode != MEDIA_PERMISSION_CODE) {
			LogHelper.e(TAG, "Unknown request code: " + requestCode);
			mediaProjectionFailed();
			return;
		}
		// RESULT_OK is -1, the same value as RESULT_CODE_OK.
		if (resultCode != RESULT_OK) {
			Toast.makeText(this,
							"User denied screen sharing permission", Toast.LENGTH_SHORT).show();
			mediaProjectionFailed();
			return;
		}
		mediaProjectionSuccess(resultCode, data);
	}

	/**
	 * Reports the stored consent; before any consent has been stored, this sends [-1, null].
	 */
	public void allPermissionOK() {
		if (referenceId != null)
			CallbackManager.invoke(referenceId, new Object[]{_myResultCode, _myResultData});
		finish();
	}

	/**
	 * The consent is stored first so that the guard in onActivityResult and allPermissionOK both
	 * see it. CallbackManager.invoke removes the entry, so only the first report reaches the
	 * caller.
	 */
	public void mediaProjectionSuccess(int resultCode, Intent permissionData) {
		_myResultCode = resultCode;
		_myResultData = permissionData;

		if (referenceId != null)
			CallbackManager.invoke(referenceId, new Object[]{resultCode, _myResultData});
		finish();
	}

	public void mediaProjectionFailed() {
		// A null param tells the callback that consent was not obtained.
		if (referenceId != null)
			CallbackManager.invoke(referenceId, null);
		finish();
	}

	@Override
	protected void onPause() {
		LogHelper.d(TAG, "LifeCycle: onPause");
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogHelper.d(TAG, "LifeCycle: onNewIntent");
		super.onNewIntent(intent);
	}

}
