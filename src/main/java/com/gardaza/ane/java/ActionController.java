package com.gardaza.ane.java;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * One object serves as the extension, its context and its only function. Every request comes in
 * through call() as JSON {"action": ..., "params": {...}}.
 */
public class ActionController extends FREContext implements FREExtension, FREFunction{
	private static final String TAG = "ActionController";
	/**
	 * Both statics are set again on every call(). Methods that use freContxt rather than their own
	 * argument rely on a call() having run first.
	 */
	public static ActionController instance = null;
	public static FREContext freContxt = null;
	public MyCallback waitToCallbackFunction = null;
	public interface MyCallback<T>
	{
		public void invoke(T arg);
	}
	@Override
	public void dispose() {
		LogHelper.i(TAG, "dispose()");
		
	}

	@Override
	public void initialize() {
		LogHelper.i(TAG, "initialize()");
		
	}

	@Override
	public FREContext createContext(String arg0) {
		LogHelper.i(TAG, arg0);
		// Always returns this same object, whatever the argument, so there is only one context.
		return this;
		
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		// The ActionScript side reaches every action through this one name.
		functionMap.put("actionController", this);
		return functionMap;
	}

	@Override
	public FREObject call(FREContext contxt, FREObject[] param) {
		instance = this;
		freContxt = contxt;
		LogHelper.i(TAG, "ane-->java.actionController()");
		
		FREObject retVal = null;
		try {
			String jsonStr = (param[0] == null) ? null : param[0].getAsString();
			LogHelper.i(TAG, "FREObject.json="+jsonStr);
			if(jsonStr == null) {
				LogHelper.e(TAG, "FREObject.null");
				return null;
			}
			
			HashMap<String, Object> params = Hashon.createInstance().fromJson(jsonStr);
			if(params!= null && params.containsKey("action")) {
				String actionKey = (String) params.get("action");
				// Every handler reads its keys from this map without a null check. A request with
				// no "params" throws and is caught below.
				HashMap<String, Object> paramsKey = (HashMap<String, Object>) params.get("params");
				String jsonStr2 = null;
				if("helloWorld".equals(actionKey)) {
					jsonStr2 = helloWorld(paramsKey, contxt);
				} else if("copyFileToAndroidGalleryAsync".equals(actionKey)) {
					jsonStr2 = copyFileToAndroidGalleryAsync(paramsKey, contxt);
				} else if("shareFile".equals(actionKey)) {
					jsonStr2 = shareFile(paramsKey, contxt);
				} else if("calculateCRC32".equals(actionKey)) {
					jsonStr2 = calculateCRC32(paramsKey, contxt);
				} else if("openAppByDefaultLauncher".equals(actionKey)) {
					jsonStr2 = openAppByDefaultLauncher(paramsKey, contxt);
				} else if("getProcessorArchitecture".equals(actionKey)) {
					jsonStr2 = getProcessorArchitecture(paramsKey);
				} else if("getDeviceID".equals(actionKey)) {
					jsonStr2 = getDeviceID(paramsKey,contxt);
				} else if("getKeyboardHeight".equals(actionKey)) {
					jsonStr2 = getKeyboardHeight(paramsKey,contxt);
				} else {
					LogHelper.i(TAG, "FREObject."+actionKey+" no found");
				}
				// Handlers that return null, such as the gallery copy, give the caller null. Their
				// outcome goes only to the device or through a status event.
				if(jsonStr2 != null) retVal = FREObject.newObject(jsonStr2);
				return retVal;
			}
			
		} catch(Throwable t) {
			t.printStackTrace();
			LogHelper.e(TAG, "FREObject.error="+t.toString());
		} 
		if(retVal == null) LogHelper.e(TAG, "FREObject.null");
		return retVal;
	}

	private String helloWorld(HashMap<String, Object> paramsKey, FREContext contxt) {
		LogHelper.i(TAG, "java.helloWorld()");
		String msg = (String)paramsKey.get("msg");
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("result", ">>>"+msg);
		String jsonStr = Hashon.createInstance().fromHashMap(result);
		return jsonStr;
	}

	private String getDeviceID(HashMap<String, Object> paramsKey, FREContext contxt) {
		LogHelper.i(TAG, "java.getDeviceID()");
		String result = getAndroidID(contxt);
		// Never returns null. An empty string means no id could be formed.
		if(Utilities.isNullOrEmpty(result)) result = "";
		return result;
	}
	/**
	 * The callback runs once and is then cleared, so a second call does nothing until a new one is
	 * set.
	 */
	public void requestPermissionsCallback(boolean state)
	{
		Toast.makeText(freContxt.getActivity(), "requestPermissionsCallback="+state, Toast.LENGTH_LONG).show();
		if(waitToCallbackFunction != null) 
			waitToCallbackFunction.invoke(state);
		waitToCallbackFunction = null;
	}
	public static final int REQUEST_CODE_PICKER =10;
	/**
	 * Always returns null. Failures show up only as a toast and a log line.
	 */
	private String openAppByDefaultLauncher(HashMap<String, Object> paramsKey, FREContext contxt) {
		
		String filename = (String)paramsKey.get("filename");
		try {
			
			// Relax StrictMode so file:// URIs can be handed to other apps
			// without android.os.FileUriExposedException on API 24+.
			if (Build.VERSION.SDK_INT >= 24) {
				final StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				StrictMode.setVmPolicy(builder.build());
			}
			
			File myFile = new File(filename);
			Uri uri_ = Uri.fromFile(myFile);
			
			String ext = Utilities.getFileExt(uri_).toLowerCase();
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			String type = mimeTypeMap.getMimeTypeFromExtension(ext);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(uri_, type);
			freContxt.getActivity().startActivityForResult(intent, REQUEST_CODE_PICKER);

		} catch(Exception e) {
			Toast.makeText(freContxt.getActivity(), e.toString(), Toast.LENGTH_LONG).show();
			LogHelper.i(TAG, e.toString());
		}
		
		String jsonStr = null;
		
		return jsonStr;
	}
	/**
	 * Returns a bare number string, not JSON. For example, a 1920 px decor view with the visible
	 * frame ending at 1200 gives "720".
	 */
	private String getKeyboardHeight(HashMap<String, Object> paramsKey, FREContext contxt) {
		LogHelper.i(TAG, "java.getKeyboardHeight()");
		Rect r = new Rect();
		View contentView = contxt.getActivity().getWindow().getDecorView();
		contentView.getWindowVisibleDisplayFrame(r);
		int screenHeight = contentView.getHeight();
		
		// the part of the window hidden below the visible frame is the keyboard
		int heightDifference = screenHeight - r.bottom;
		String result = "" + heightDifference;
		return result;
	}
	private String getAndroidID(FREContext contxt) {
		// The id comes from the serial plus the Wi-Fi MAC. Colons are dropped before the shift
		// below.
		String mac = getMacAddress(contxt);
		String sed = Build.SERIAL + (mac != null ? mac : "");
		if (sed == null || sed.length() == 0)
			return null;

		// shift every digit/letter by its position to derive the id
		char[] c = sed.toUpperCase().replace(":", "").toCharArray();
		// Each digit or letter moves forward by its 1-based position and wraps within its range.
		// For example, '5' at index 0 gives (53+1)%48%10 = 6, so '6'. 'A' at index 0 gives 'B'.
		for(int i = 0; i<c.length; i++) {
			if(c[i] >= '0' && c[i] <= '9') {
				c[i] = (char)((((int)c[i] + (i + 1)) % (int)'0') % 10 + (int)'0');
			}
			else if(c[i] >= 'A' && c[i] <= 'Z') {
				c[i] = (char)((((int)c[i] + (i + 1)) % (int)'A') % 26 + (int)'A');
			}
			else if(c[i] >= 'a' && c[i] <= 'z') {
				c[i] = (char)((((int)c[i] + (i + 1)) % (int)'a') % 26 + (int)'A');
			}
		}
		return String.valueOf(c);
	}
	
	private String getMacAddress(FREContext contxt) {
		try {
			WifiManager wifi = (WifiManager)contxt.getActivity().getSystemService(Context.WIFI_SERVICE);
			if(wifi != null) {
				return wifi.getConnectionInfo().getMacAddress();
			}
		}
		catch(Exception e) {}
		// Null when there is no Wi-Fi service or the lookup throws.
		return null;
	}
	
	private String shareFile(HashMap<String, Object> paramsKey, FREContext contxt) {

		// Share a file through the system chooser.
		LogHelper.i(TAG, "java.shareFile()");
		String filename = (String)paramsKey.get("filename");
		Context context = freContxt.getActivity();
		
		try {

			if(Build.VERSION.SDK_INT >= 24) { 
			    final StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder(); 
			    StrictMode.setVmPolicy(builder.build()); 
			}

			File file = new File(filename);
			Uri uri = Uri.fromFile(file);
			
			String ext = Utilities.getFileExt(uri).toLowerCase();
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			String mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);

			Intent intent = new Intent(Intent.ACTION_SEND);
			// setDataAndType below replaces this type and also sets the data URI, with the same
			// MIME type.
			intent.setType(mimeType);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			intent.setDataAndType(uri, mimeType);
			
			context.startActivity(Intent.createChooser(intent, null));
		} catch(Exception e) {
			Toast.makeText(context, "yy="+e.toString(), Toast.LENGTH_LONG).show();
			LogHelper.i(TAG, e.toString());
		}
		// Always returns null. Success or failure is visible only on screen.
		return null;
	}
	
	public String calculateCRC32(HashMap<String, Object> paramsKey, FREContext contxt) {
		LogHelper.i(TAG, "ane-->java.calculateCRC32()");
		
		String filename = (String)paramsKey.get("filename");
		filename = ((!Utilities.isNullOrEmpty(filename) && filename.indexOf("file://") != -1)) ? 
				filename.replace("file://", "") : filename;
		File file = new File(filename);
		HashMap<String, Object> result = new HashMap<String, Object>();
		// A missing file yields "0". A read error leaves the "result" key out, so the JSON is an
		// empty object.
		if (file.exists())
	    {
	        InputStream is = null;
	        try
	        {
	            CRC32 crc = new CRC32();
	            is = new BufferedInputStream(new FileInputStream(file));
				int len = 0, size = 16 * 4096;
				byte[] buffer = new byte[size];
				while ((len = is.read(buffer)) > 0 ) {
					crc.update(buffer, 0, len);
				}

				LogHelper.e(TAG, "crc=" + crc.getValue());
				// zero-padded 8-digit hex
				String content2 = String.format("%1$8s", Long.toHexString(crc.getValue())).replace(" ", "0");
				result.put("result", content2);
	        } catch (Exception e)
	        {
	        } finally
	        {
	            if (is != null)
	            {
	                try
	                {
	                    is.close();
	                } catch (Exception e)
	                {
	                }
	            }
	        }
	    } else
	    {
	    	result.put("result", "0");
	    }
		String jsonStr = Hashon.createInstance().fromHashMap(result);
		LogHelper.i(TAG, "java.calculateCRC32()-->jsonStr="+ jsonStr);
		return jsonStr;
	}
	
	public String getProcessorArchitecture(HashMap<String, Object> paramsKey) {
		LogHelper.i(TAG, "java.getProcessorArchitecture()-->init()");
		
		String arch = System.getProperty("os.arch");
		// Both aarch64 and nacl fold into the arm family. Anything not x86 or mips is reported as
		// "arm".
		if(arch.equals("i686")) arch = "x86";
        else if(arch.equals("amd64")) arch = "x86_64";
        else if(arch.equals("nacl") || arch.equals("aarch64")) arch = "armv7l";

        String result = "x86";
        if(arch.indexOf("x86") != -1)
                result = "x86";
        else if(arch.indexOf("mips") != -1)
                result = "mips";
        else
                result = "arm";
        
        HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("result", result);
		String jsonStr = Hashon.createInstance().fromHashMap(map);
		LogHelper.i(TAG, "java.getProcessorArchitecture()-->jsonStr="+ jsonStr);
		return jsonStr;
	}
	/**
	 * The result goes out as a "native_event" status event carrying the caller's cbid. The return
	 * value is always null.
	 */
	private String copyFileToAndroidGalleryAsync(HashMap<String, Object> paramsKey, FREContext contxt) {
		LogHelper.i(TAG, "java.copyFileToAndroidGalleryAsync()");
		
		HashMap<String, Object> map = new HashMap<String, Object>();
	    StringBuilder sb = new StringBuilder();
		boolean isCopyDone = true;
		String cbid = (String)paramsKey.get("cbid");
		String mediatype = (String)paramsKey.get("mediatype");
		String filename = (String)paramsKey.get("filename");
		String album = (String)paramsKey.get("album");
		Context context = freContxt.getActivity();
		try
		{
			LogHelper.i(TAG, "filename=" + filename);
			File file1 = new File(filename);
			// The album folder goes directly under the DCIM folder of external storage.
			File file2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM);
			File file3 = new File(file2.getAbsolutePath() + "/" + album);

			LogHelper.i(TAG, "srcFile=" + file1.getAbsolutePath() + "," + file1.exists());
			LogHelper.i(TAG, "dcimDir2=" + file2.getAbsolutePath() + "," + file2.exists());
			LogHelper.i(TAG, "albumDir1=" + file3.getAbsolutePath() + "," + file3.exists());

			if (!file3.exists())
			{
				// mkdir creates one level only, so if DCIM itself is missing the album is not
				// created and the copy reports failure.
				file3.mkdir();
			}
            LogHelper.i(TAG, "albumDir2=" + file3.getAbsolutePath() + "," + file3.exists());

			if (file3.exists())
			{
				File file4 = new File(file3.getAbsolutePath(), file1.getName());
				Utilities.fileCopy(file1, file4);
				sb.append("albumDir exist");

				// let the media scanner pick up the copied file
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(file4.getAbsoluteFile());
				intent.setData(contentUri);
				context.sendBroadcast(intent);

				Toast.makeText(context, "Media Scanner Triggered...", Toast.LENGTH_SHORT).show();
			} else
			{
				sb.append("albumDir not exist");
				isCopyDone = false;
			}
		} catch (Exception e)
		{
			sb.append(e.toString());
			Toast.makeText(context, "yy="+e.toString(), Toast.LENGTH_LONG).show();
			LogHelper.i(TAG, e.toString());
			isCopyDone = false;
		}
		map.put("cbid", cbid);
		map.put("result", isCopyDone);
		map.put("msg", sb.toString());
		String jsonStr = Hashon.createInstance().fromHashMap(map);
		contxt.dispatchStatusEventAsync("native_event", jsonStr);
		
		return null;
	}
	
	
}
