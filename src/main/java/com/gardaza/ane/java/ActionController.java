/*
 * Bridges a native extension: one object serves as extension, context and the single exposed
 * function, so every request arrives through call as a JSON string with an "action" and a "params"
 * map. call parses it with Hashon, picks a handler by the action name, and wraps the handler's
 * string result in the returned FREObject. The handlers hash files with CRC32, copy media into a
 * DCIM album, view or share files through intents, or report device facts. call stores itself and
 * its context in static fields, which the intent handlers and requestPermissionsCallback read, so
 * call must run first.
 */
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

public class ActionController extends FREContext implements FREExtension, FREFunction{
	private static final String TAG = "ActionController";
	public static ActionController instance = null;
	/**
	 * Holds the context from the latest call; openAppByDefaultLauncher, shareFile,
	 * copyFileToAndroidGalleryAsync and requestPermissionsCallback read this field rather than
	 * their own argument.
	 */
	public static FREContext freContxt = null;
	/**
	 * One-shot callback: requestPermissionsCallback invokes it with the state and then clears it.
	 */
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
	public FREContext createContext(String contextType) {
		LogHelper.i(TAG, contextType);
		// Returns the same object for every context type, so the extension and its context share
		// one set of fields.
		return this;
		
	}

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
		// Exposes only one function name; the "action" inside the JSON payload selects the real
		// operation.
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
			
			// A payload without an "action" key falls through to the null return below.
			HashMap<String, Object> request = Hashon.createInstance().fromJson(jsonStr);
			if(request!= null && request.containsKey("action")) {
				String actionKey = (String) request.get("action");
				// params is cast without a check; a handler that reads from a missing params
				// throws, and the catch below turns that into a null result.
				HashMap<String, Object> params = (HashMap<String, Object>) request.get("params");
				String resultString = null;
				if("helloWorld".equals(actionKey)) {
					resultString = helloWorld(params, contxt);
				} else if("copyFileToAndroidGalleryAsync".equals(actionKey)) {
					resultString = copyFileToAndroidGalleryAsync(params, contxt);
				} else if("shareFile".equals(actionKey)) {
					resultString = shareFile(params, contxt);
				} else if("calculateCRC32".equals(actionKey)) {
					resultString = calculateCRC32(params, contxt);
				} else if("openAppByDefaultLauncher".equals(actionKey)) {
					resultString = openAppByDefaultLauncher(params, contxt);
				} else if("getProcessorArchitecture".equals(actionKey)) {
					resultString = getProcessorArchitecture(params);
				} else if("getDeviceID".equals(actionKey)) {
					resultString = getDeviceID(params,contxt);
				} else if("getKeyboardHeight".equals(actionKey)) {
					resultString = getKeyboardHeight(params,contxt);
				} else {
					LogHelper.i(TAG, "FREObject."+actionKey+" no found");
				}
				// Unknown actions and handlers that return null make call return null; getDeviceID
				// and getKeyboardHeight return bare strings, and the others return JSON.
				if(resultString != null) retVal = FREObject.newObject(resultString);
				return retVal;
			}
			
		} catch(Throwable t) {
			// Any Throwable, including a failed cast of "action" or "params", is logged, and the
			// method returns null.
			t.printStackTrace();
			LogHelper.e(TAG, "FREObject.error="+t.toString());
		} 
		if(retVal == null) LogHelper.e(TAG, "FREObject.null");
		return retVal;
	}

	private String helloWorld(HashMap<String, Object> params, FREContext contxt) {
		LogHelper.i(TAG, "java.helloWorld()");
		String msg = (String)params.get("msg");
		HashMap<String, Object> result = new HashMap<String, Object>();
		// Example: msg "hi" gives ">>>hi"; a missing msg gives ">>>null".
		result.put("result", ">>>"+msg);
		return Hashon.createInstance().fromHashMap(result);
	}

	private String getDeviceID(HashMap<String, Object> params, FREContext contxt) {
		LogHelper.i(TAG, "java.getDeviceID()");
		String result = getAndroidID(contxt);
		// A null or empty id becomes an empty string, so call still returns an object.
		if(Utilities.isNullOrEmpty(result)) result = "";
		return result;
	}
	public void requestPermissionsCallback(boolean state)
	{
		// Depends on freContxt having been stored by an earlier call.
		Toast.makeText(freContxt.getActivity(), "requestPermissionsCallback="+state, Toast.LENGTH_LONG).show();
		if(waitToCallbackFunction != null) 
			waitToCallbackFunction.invoke(state);
		waitToCallbackFunction = null;
	}
	public static final int REQUEST_CODE_PICKER =10;
	private String openAppByDefaultLauncher(HashMap<String, Object> params, FREContext contxt) {
		
		String filename = (String)params.get("filename");
		try {
			
			// Relax StrictMode so file:// URIs can be handed to other apps
			// without android.os.FileUriExposedException on API 24+.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				final StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				StrictMode.setVmPolicy(builder.build());
			}
			
			File myFile = new File(filename);
			Uri uri = Uri.fromFile(myFile);
			
			// The MIME type is looked up from the lowercased extension; an unknown extension
			// leaves type null.
			String ext = Utilities.getFileExt(uri).toLowerCase();
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			String type = mimeTypeMap.getMimeTypeFromExtension(ext);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, type);
			freContxt.getActivity().startActivityForResult(intent, REQUEST_CODE_PICKER);

		} catch(Exception e) {
			Toast.makeText(freContxt.getActivity(), e.toString(), Toast.LENGTH_LONG).show();
			LogHelper.i(TAG, e.toString());
		}
		
		// Always null, so call returns null for this action whether or not the launch succeeded.
		return null;
	}
	private String getKeyboardHeight(HashMap<String, Object> params, FREContext contxt) {
		LogHelper.i(TAG, "java.getKeyboardHeight()");
		Rect r = new Rect();
		View contentView = contxt.getActivity().getWindow().getDecorView();
		contentView.getWindowVisibleDisplayFrame(r);
		int screenHeight = contentView.getHeight();
		
		// the part of the window hidden below the visible frame is the keyboard
		int heightDifference = screenHeight - r.bottom;
		// Example: a decor height of 1920 and a visible bottom of 1200 give "720", returned as
		// plain text rather than JSON.
		return "" + heightDifference;
	}
	private String getAndroidID(FREContext contxt) {
		String mac = getMacAddress(contxt);
		// The seed is the build serial followed by the Wi-Fi MAC address, when one is available.
		String seed = Build.SERIAL + (mac != null ? mac : "");
		if (seed == null || seed.length() == 0)
			return null;

		// shift every digit/letter by its position to derive the id
		char[] c = seed.toUpperCase().replace(":", "").toCharArray();
		// Example: for seed "A5", i=0 maps 'A' (65) to (65+1)%65=1, giving 'B', and i=1 maps '5'
		// (53) to (53+2)%48=7, giving '7', so the result is "B7"; characters that are neither
		// letters nor digits pass through unchanged.
		for(int i = 0; i<c.length; i++) {
			if(c[i] >= '0' && c[i] <= '9') {
				c[i] = (char)(((c[i] + (i + 1)) % '0') % 10 + '0');
			}
			else if(c[i] >= 'A' && c[i] <= 'Z') {
				c[i] = (char)(((c[i] + (i + 1)) % 'A') % 26 + 'A');
			}
			else if(c[i] >= 'a' && c[i] <= 'z') {
				c[i] = (char)(((c[i] + (i + 1)) % 'a') % 26 + 'A');
			}
		}
		return String.valueOf(c);
	}
	
	private String getMacAddress(FREContext contxt) {
		try {
			WifiManager wifi = (WifiManager)contxt.getActivity().getSystemService(Context.WIFI_SERVICE);
			if(wifi != null) {
				// A missing Wi-Fi service or any exception yields null, and the id is then built
				// from the serial alone.
				return wifi.getConnectionInfo().getMacAddress();
			}
		}
		catch(Exception e) {}
		return null;
	}
	
	private String shareFile(HashMap<String, Object> params, FREContext contxt) {

		// Share a file through the system chooser.
		LogHelper.i(TAG, "java.shareFile()");
		String filename = (String)params.get("filename");
		// Uses freContxt, so call must have stored it first; exceptions are shown in a toast and
		// logged, and the method still returns null.
		Context context = freContxt.getActivity();
		
		try {

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { 
			    final StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder(); 
			    StrictMode.setVmPolicy(builder.build()); 
			}

			File file = new File(filename);
			Uri uri = Uri.fromFile(file);
			
			String ext = Utilities.getFileExt(uri).toLowerCase();
			MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
			String mimeType = mimeTypeMap.getMimeTypeFromExtension(ext);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(mimeType);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			// setFlags replaces all existing flags, leaving only the read grant for the receiving
			// app.
			intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			// Also sets the uri as the intent data with the same MIME type, alongside the
			// EXTRA_STREAM extra.
			intent.setDataAndType(uri, mimeType);
			
			context.startActivity(Intent.createChooser(intent, null));
		} catch(Exception e) {
			Toast.makeText(context, "yy="+e.toString(), Toast.LENGTH_LONG).show();
			LogHelper.i(TAG, e.toString());
		}
		return null;
	}
	
	public String calculateCRC32(HashMap<String, Object> params, FREContext contxt) {
		LogHelper.i(TAG, "ane-->java.calculateCRC32()");
		
		String filename = (String)params.get("filename");
		filename = ((!Utilities.isNullOrEmpty(filename) && filename.indexOf("file://") != -1)) ? 
				filename.replace("file://", "") : filename;
		File file = new File(filename);
		HashMap<String, Object> result = new HashMap<String, Object>();
		// A missing file reports "0" instead of a hash.
		if (file.exists())
	    {
	        InputStream is = null;
	        try
	        {
	            CRC32 crc = new CRC32();
	            is = new BufferedInputStream(new FileInputStream(file));
				// Reads in chunks of 16 * 4096 = 65536 bytes until read returns -1, adding each
				// chunk to the running checksum.
				int len = 0, size = 16 * 4096;
				byte[] buffer = new byte[size];
				while ((len = is.read(buffer)) > 0 ) {
					crc.update(buffer, 0, len);
				}

				LogHelper.e(TAG, "crc=" + crc.getValue());
				// zero-padded 8-digit hex
				String crcHex = String.format("%1$8s", Long.toHexString(crc.getValue())).replace(" ", "0");
				// An exception while reading leaves the map without a "result" entry.
				result.put("result", crcHex);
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
	
	public String getProcessorArchitecture(HashMap<String, Object> params) {
		LogHelper.i(TAG, "java.getProcessorArchitecture()-->init()");
		
		// Normalizes os.arch first: "i686" becomes "x86", "amd64" becomes "x86_64", and "nacl" or
		// "aarch64" become "armv7l".
		String arch = System.getProperty("os.arch");
		if(arch.equals("i686")) arch = "x86";
        else if(arch.equals("amd64")) arch = "x86_64";
        else if(arch.equals("nacl") || arch.equals("aarch64")) arch = "armv7l";

        // Then sorts by substring: any name containing "x86" gives "x86", "mips" gives "mips", and
        // everything else, such as "aarch64" by way of "armv7l", gives "arm".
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
	private String copyFileToAndroidGalleryAsync(HashMap<String, Object> params, FREContext contxt) {
		LogHelper.i(TAG, "java.copyFileToAndroidGalleryAsync()");
		
		HashMap<String, Object> map = new HashMap<String, Object>();
	    StringBuilder sb = new StringBuilder();
		boolean isCopyDone = true;
		// cbid is sent back in the event so the receiver can match the result to its request.
		String cbid = (String)params.get("cbid");
		String mediatype = (String)params.get("mediatype");
		String filename = (String)params.get("filename");
		String album = (String)params.get("album");
		Context context = freContxt.getActivity();
		try
		{
			LogHelper.i(TAG, "filename=" + filename);
			File srcFile = new File(filename);
			// The album sits under the DCIM folder of external storage; mkdir creates only the
			// last level, so if DCIM is missing the album stays absent and the copy is reported as
			// failed.
			File dcimDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DCIM);
			File albumDir = new File(dcimDir.getAbsolutePath() + "/" + album);

			LogHelper.i(TAG, "srcFile=" + srcFile.getAbsolutePath() + "," + srcFile.exists());
			LogHelper.i(TAG, "dcimDir2=" + dcimDir.getAbsolutePath() + "," + dcimDir.exists());
			LogHelper.i(TAG, "albumDir1=" + albumDir.getAbsolutePath() + "," + albumDir.exists());

			if (!albumDir.exists())
			{
				albumDir.mkdir();
			}
            LogHelper.i(TAG, "albumDir2=" + albumDir.getAbsolutePath() + "," + albumDir.exists());

			if (albumDir.exists())
			{
				// The copy keeps the source file's name inside the album.
				File destFile = new File(albumDir.getAbsolutePath(), srcFile.getName());
				Utilities.fileCopy(srcFile, destFile);
				sb.append("albumDir exist");

				// let the media scanner pick up the copied file
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri contentUri = Uri.fromFile(destFile.getAbsoluteFile());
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
		// The outcome goes back as a status event with code "native_event", carrying cbid, a
		// boolean result and msg; the method itself returns null.
		map.put("cbid", cbid);
		map.put("result", isCopyDone);
		map.put("msg", sb.toString());
		String jsonStr = Hashon.createInstance().fromHashMap(map);
		contxt.dispatchStatusEventAsync("native_event", jsonStr);
		
		return null;
	}
	
	
}
