/*
 * Stand-in for Adobe AIR's FREContext (com.adobe.fre), which no package registry serves. The host
 * (the example, the tests) hands it AIR's Activity and a listener for its status events through
 * setHost; AIR itself would do that part.
 */
package com.adobe.fre;

import android.app.Activity;

import java.util.Map;

public abstract class FREContext {
    public interface StatusEventListener {
        void onStatusEvent(String code, String level);
    }

    private Activity activity;
    private StatusEventListener listener;

    public void setHost(Activity activity, StatusEventListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public Activity getActivity() {
        return activity;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        StatusEventListener target = listener;
        if (target != null) {
            target.onStatusEvent(code, level);
        }
    }

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();
}
