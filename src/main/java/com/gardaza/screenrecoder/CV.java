/*
 * Static fields shared across components. CaptureScreenService fills the projection fields and
 * reads videoParameter and aneMessageHandler; the handler must be set before that service starts.
 */
package com.gardaza.screenrecoder;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import java.util.HashMap;

public class CV {
    public static MediaProjection mMediaProjection = null;
    public static MediaProjectionManager projectionManager = null;
    public static Intent captureService = null;
    public static HashMap<String, Object> videoParameter = null;
    public static CallbackManager.MyCallback<Object> aneMessageHandler = null;
}
