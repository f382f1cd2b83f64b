/*
 * Holds callbacks in a static map keyed by any object; add stores or replaces one, and invoke runs
 * it at most once and then drops it.
 */
package com.gardaza.ane.java;

import java.util.HashMap;

public class CallbackManager
{
	private static final HashMap<Object, MyCallback> mCallBackMgmt = new HashMap<Object, MyCallback>();
	public interface MyCallback<T>
	{
		public void invoke(T arg);
	}
	public static void remove(Object key)
	{
		if(mCallBackMgmt.containsKey(key))
		{
			mCallBackMgmt.remove(key);
		}
	}
	public static void add(Object key, MyCallback callback)
	{
		// A key already present is removed, and the new callback takes its place.
		if(mCallBackMgmt.containsKey(key))
		{
			mCallBackMgmt.remove(key);
		}
		mCallBackMgmt.put(key, callback);
	}
	public static Boolean invoke(Object key) {
	    // Removing before invoking makes each callback one-shot; it receives null, and false means
	    // nothing was registered under the key.
	    MyCallback callback = mCallBackMgmt.remove(key);
	    if(callback != null) {
	        callback.invoke(null);
	        return true;
        }
        return false;
    }


}
