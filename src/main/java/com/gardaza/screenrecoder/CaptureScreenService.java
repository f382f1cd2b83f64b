/*
 * Foreground service that turns screen-capture consent into a recording. onStartCommand posts a
 * notification and enters the foreground, then builds a MediaProjection from the "code" and "data"
 * extras and stores it in CV. It reports readiness through CV.aneMessageHandler, then starts
 * ScreenService with values from CV.videoParameter or with fixed defaults. The service cannot be
 * bound, and onDestroy leaves the foreground and removes the notification.
 */
package com.gardaza.screenrecoder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;

import com.gardaza.ane.java.LogHelper;

import java.util.HashMap;
import java.util.Objects;

public class CaptureScreenService extends Service {
    private static final String TAG = "CaptureScreenService";
    private int mResultCode;
    private Intent mResultData;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.i(TAG, "CaptureScreenService.onStartCommand1" + "xxxxxxxxxx");

        // The service enters the foreground before getMediaProjection is called, because recent
        // Android versions grant a media projection only to a service that is already running in
        // the foreground.
        createNotificationChannel();
        // The default -1 equals Activity.RESULT_OK, so a missing code extra reads as success; a
        // missing data extra makes requireNonNull throw below.
        mResultCode = intent.getIntExtra("code", -1);
        mResultData = intent.getParcelableExtra("data");
        LogHelper.i(TAG, "CaptureScreenService.onStartCommand2" + "xxxx=" + mResultCode);
        CV.projectionManager =
                (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        CV.mMediaProjection = CV.projectionManager.getMediaProjection(mResultCode, Objects.requireNonNull(mResultData));
        HashMap<String, Object> _result = new HashMap<>();
        _result.put("status", "ready to record");
        // Throws if no handler was stored in CV before the service started.
        CV.aneMessageHandler.invoke(_result);
        LogHelper.i(TAG, "CaptureScreenService.onStartCommand3" + "xxxxxxxxx");
        // Each number is read with toString then parseInt, so the map may hold Strings or
        // Integers. A missing key throws NullPointerException, and non-numeric text throws
        // NumberFormatException.
        if (CV.videoParameter != null) {
            String _path = (String) CV.videoParameter.get("path");
            int _width = Integer.parseInt(CV.videoParameter.get("width").toString());
            int _height = Integer.parseInt(CV.videoParameter.get("height").toString());
            int _bitrate = Integer.parseInt(CV.videoParameter.get("bitrate").toString());
            int _fps = Integer.parseInt(CV.videoParameter.get("fps").toString());
            ScreenService.createInstance().startRecord(_path, _width, _height, _fps, _bitrate, CV.mMediaProjection, CV.aneMessageHandler);
        } else
            ScreenService.createInstance().startRecord(null, 1280, 720, 30, 13888, CV.mMediaProjection, CV.aneMessageHandler);

        LogHelper.i(TAG, "CaptureScreenService.onStartCommand4");
        // Not sticky: the consent does not outlive the process, and a restart would bring a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 创建一个通知渠道
     */
    private void createNotificationChannel() {
        LogHelper.i(TAG, "CaptureScreenService.createNotificationChannel");
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        Intent nfIntent = new Intent(this, GrantPermissionActivity.class);
        LogHelper.i(TAG, "CaptureScreenService.createNotificationChannel2");
        // From API 31 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is passed
        // there. Tapping the notification opens GrantPermissionActivity.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0))
                .setDefaults(Notification.DEFAULT_ALL)
                .setContentText("is running......")
                .setWhen(System.currentTimeMillis());
        LogHelper.i(TAG, "CaptureScreenService.createNotificationChannel3");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the channel created below; on API 26 and higher a notification
            // without an existing channel is not shown.
            builder.setChannelId("notification_id");

        }
        LogHelper.i(TAG, "CaptureScreenService.createNotificationChannel4");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channelnew = new NotificationChannel("notification_id", "notification_name", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channelnew);
        }
        LogHelper.i(TAG, "CaptureScreenService.createNotificationChannel5");
        Notification notification = builder.build();
        // This overwrites the DEFAULT_ALL set on the builder, so only the default sound remains.
        notification.defaults = Notification.DEFAULT_SOUND;
        // Id 110 names this notification; onDestroy removes it through stopForeground(true).
        startForeground(110, notification);
        LogHelper.i(TAG, "CaptureScreenService.createNotificationChannel6");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);// 停止通知
    }
}
