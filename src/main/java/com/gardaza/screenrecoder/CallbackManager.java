/*
 * Static registry of one-shot callbacks keyed by an id. add replaces any earlier callback
 * registered under the same id, and invoke removes the callback before calling it, so each
 * registration fires at most once.
 */
package com.gardaza.screenrecoder;

import java.util.HashMap;

public class CallbackManager {
    private final static HashMap<Object, MyCallback> mCallBackMgmt = new HashMap<Object, MyCallback>();

    public interface MyCallback<T> {
        void invoke(T param);
    }

    public static void remove(Object cbId) {
        if (mCallBackMgmt.containsKey(cbId)) {
            mCallBackMgmt.remove(cbId);
        }
    }

    public static void add(Object cbId, MyCallback callback) {
        if (mCallBackMgmt.containsKey(cbId)) {
            mCallBackMgmt.remove(cbId);
        }
        mCallBackMgmt.put(cbId, callback);
    }

    public static Boolean invoke(Object cbId, Object param) {
        // An unknown id, or one already used, returns false without calling anything.
        MyCallback latestCB = mCallBackMgmt.remove(cbId);
        if (latestCB != null) {
            latestCB.invoke(param);
            return true;
        }
        return false;
    }
}
