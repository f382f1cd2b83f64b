/*
 * Holds one process-wide recorder service that finds encoders, requests capture permission and
 * drives a ScreenRecorder, reporting progress as maps of status, time and msg. The required order
 * is: init, which looks up AVC and AAC encoders asynchronously and calls back once both lists
 * arrive; then checkPermission, which opens GrantPermissionActivity; then startRecord with a
 * MediaProjection. recordStatus moves from none to starting, started and recording, and ends at
 * stop or abort; startRecord only runs from none, stop or abort. stopRecord and abort end a
 * recording, and dispose clears the singleton.
 */
package com.gardaza.screenrecoder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.WindowManager;

import com.gardaza.ane.java.LogHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class ScreenService  {

    private static final String TAG = "ScreenService";
    /**
     * The folder under external storage used when startRecord receives no location.
     */
    public static String pref_current_record_dir = "NxScreenCorder";
    private Activity mActivity;
    private Context mCtx;
    private ScreenRecorder mRecorder;
    private static ScreenService instance = null;
    private MediaCodecInfo[] mAvcCodecInfos; // avc codecs
    private MediaCodecInfo[] mAacCodecInfos; // aac codecs
    /**
     * Counts completed encoder lookups, and init's callback fires when it reaches 2. It is never
     * reset on this instance.
     */
    private int initCount = 0;

    private Handler mWorkHandler;
    private  String recordStatus = "none"; //none,starting,started,recording,stop,abort
    /**
     * abort sets this and init clears it. onStop reads it to pick "abort" or "stop" and to decide
     * whether to delete the file.
     */
    public boolean mIsAbort=false;
    public static  ScreenService createInstance(){
        // Returns the same object until dispose sets instance back to null.
        if(instance ==null ){
            instance = new ScreenService();
        }

        return instance;
    }

    public void init(Activity activity,final CallbackManager.MyCallback<Object> action){
        LogHelper.i(TAG,"init1");
        // Cleared on every init, so a new start does not inherit an earlier abort.
        mIsAbort=false;
        // Once an activity is stored, later calls skip codec discovery and keep the first activity
        // until dispose.
        if(mActivity!=null)
        {
            action.invoke(null);
            return;
        }

        LogHelper.i(TAG,"init2");
        mActivity = activity;
        mCtx = mActivity.getApplicationContext();

        mWorkHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

            }
        };

        LogHelper.i(TAG,"init3");
        // The given action fires only from whichever lookup completes second.
        initVideoAudioCodec(new CallbackManager.MyCallback<Object>() {
            @Override
            public void invoke(Object obj) {
                LogHelper.i(TAG,"init4");

                action.invoke(null);
            }
        });
    }
    public void checkPermission(Activity activity,final CallbackManager.MyCallback<Object> action){
        LogHelper.d(TAG, "checkPermission1");
        // The id is "ScreenServer" plus the time to the second. It is registered with
        // CallbackManager and passed to GrantPermissionActivity as the "cbid" extra, so two
        // requests in the same second share an id.
        String cbid = "ScreenServer"+new SimpleDateFormat("yyyyMMddHHmmss").format(Calendar.getInstance().getTime());
        CallbackManager.add(cbid,action);
        Intent intent = new Intent(activity, GrantPermissionActivity.class);
        // NEW_TASK is needed when starting an activity into a separate task.
        intent.addFlags(Intent.FLAG_FROM_BACKGROUND
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("cbid",cbid);
        activity.startActivity(intent);
        LogHelper.d(TAG, "checkPermission2");
    }

    public void startRecord(String location,int wi,int hi,int framerate, int bitrate,MediaProjection mediaprojection,final CallbackManager.MyCallback<Object> statusEvent){

        LogHelper.i(TAG, "startRecord()");

        // Example: while the status is "recording", the caller gets "failed" with msg "ane is
        // recording=recording" and the state is unchanged.
        if(!recordStatus.equals("none") && !recordStatus.equals("stop") && !recordStatus.equals("abort")){
            HashMap<String,Object> map = new HashMap<>();
            map.put("status", "failed");
            map.put("time", 0);
            map.put("msg", "ane is recording="+recordStatus);
            statusEvent.invoke(map);
            return;
        }

        try {
            // Without a location, the file is record-yyyyMMdd-HHmmss.mp4 inside the folder above.
            if(location!=null){
                full_video_path = new File(location);
            }else{
                String date = new SimpleDateFormat("yyyyMMdd-HHmmss").format(Calendar.getInstance().getTime());
                full_video_path = new File(Environment.getExternalStorageDirectory() + "/" + pref_current_record_dir + "/record-" + date + ".mp4");
            }

            LogHelper.i(TAG,"get path"+full_video_path.getAbsolutePath());

            //need to make this dir, or will not can create this mp4 file
            final File dir = new File(full_video_path.getParent());
            if (!dir.exists()) {
                // mkdir creates only the last level, so the folder's own parent must already
                // exist.
                dir.mkdir();
            }
            LogHelper.i(TAG,"dir="+(dir.getAbsolutePath()));


            // The recorder and its callback are built only when none exists. stopRecord nulls it,
            // so each later start builds a new one with the sizes passed then.
            if(mRecorder ==null){
                // Returns null when no AVC encoder was found.
                final VideoEncodeConfig video = createVideoConfig(wi,hi,framerate, bitrate);
                final AudioEncodeConfig audio = createAudioConfig(); // audio can be null
                mRecorder = new ScreenRecorder(video, audio, 1, mediaprojection, full_video_path.getAbsolutePath());
                mRecorder.setCallback(new ScreenRecorder.Callback() {
                    // These counters belong to this callback, so a new recorder starts them from
                    // zero.
                    long startTime = 0;
                    long tickCount = 0;
                    @Override
                    public void onStop(Throwable error) {
                        LogHelper.e(TAG, "recording stop");
                        // The status is reported first. The UI-thread stopRecord then sees stop or
                        // abort, quits and nulls the recorder, and on abort the file is deleted.
                        instance.updateStatus(statusEvent, instance.mIsAbort?"abort":"stop",-1);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                stopRecord();
                                if(instance.mIsAbort){
                                    instance.deleteVideo();
                                }
                            }
                        });
                    }

                    @Override
                    public void onStart() {
                        LogHelper.i(TAG, "recording started");
                        instance.updateStatus(statusEvent, "started",-1);
                    }

                    @Override
                    public void onRecording(long presentationTimeUs) {
                        // The first timestamp becomes the zero point, and time is in milliseconds.
                        // Example: 2,000,000 us after start gives 2000.
                        if (startTime <= 0) {
                            startTime = presentationTimeUs;
                        }
                        long time = (presentationTimeUs - startTime) / 1000;
                        tickCount++;
                        // A "recording" event goes out on every framerate-th callback; with
                        // framerate 30 that is ticks 30, 60 and so on. A framerate of 0 makes the
                        // modulo throw.
                        if(tickCount % framerate == 0){//every second
                            instance.updateStatus(statusEvent, "recording",time);
                        }
                    }
                });
            }

            mRecorder.start();
            // While the status is "starting", stopRecord ignores calls until onStart moves it to
            // "started".
            updateStatus(statusEvent, "starting",-1);

        } catch (Exception e) {

            // The caller gets "failed" with the error in msg; the status is left unchanged.
            LogHelper.e(TAG, e.toString());
            HashMap<String,Object> map = new HashMap<>();
            map.put("status", "failed");
            map.put("time", 0);
            map.put("msg", e.toString());
            statusEvent.invoke(map);
        }
    }
    private void updateStatus(final CallbackManager.MyCallback<Object> statusEvent,String status,long time) {
        // The status is stored even when no callback is given. The sent map ends as {status,
        // time}, with time -1 for every state except recording.
        recordStatus = status;
        if(statusEvent!=null){
            HashMap<String,Object> map = new HashMap<>();
            map.put("status", "none");
            map.put("time", time);
            map.put("status", recordStatus);
            statusEvent.invoke(map);
        }
    }

    private AudioEncodeConfig createAudioConfig() {
        LogHelper.i(TAG, "createAudioConfig.length=" + mAacCodecInfos.length);
        if (mAacCodecInfos == null || mAacCodecInfos.length == 0) return null;
        // Uses the first AAC encoder at 64 kbps, 44.1 kHz mono, with its first advertised profile,
        // or AAC Main if none is listed.
        MediaCodecInfo aacCodecInfo = mAacCodecInfos[0];
        MediaCodecInfo.CodecCapabilities capabilities = aacCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_AUDIO_AAC);
        if (capabilities.getAudioCapabilities() == null) return null;
        String codec = aacCodecInfo.getName();
        String mime = MediaFormat.MIMETYPE_AUDIO_AAC;
        int bitRate = 64000;
        int samplingRate = 44100;
        int channelCount = 1;
        int profile = capabilities.profileLevels.length > 0 ? capabilities.profileLevels[0].profile : MediaCodecInfo.CodecProfileLevel.AACObjectMain;
        return new AudioEncodeConfig(codec, mime, bitRate, samplingRate, channelCount, profile);
    }

    private VideoEncodeConfig createVideoConfig(int w,int h,int framerate, int bitrate) {
        LogHelper.i(TAG, "createAudioConfig1");
        if (mAvcCodecInfos == null || mAvcCodecInfos.length == 0) return null;
        LogHelper.i(TAG, "createAudioConfig2");
        final WindowManager wm = (WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point screenSize = new Point();
        display.getRealSize(screenSize);

        MediaCodecInfo avcCodecInfo = null;
        // Prefers an encoder whose name contains "google.h264.encoder" and otherwise falls back to
        // the first one listed.
        for (int i = 0; i < mAvcCodecInfos.length; i++) {
            if (mAvcCodecInfos[i].getName().indexOf("google.h264.encoder") != -1) {
                avcCodecInfo = mAvcCodecInfos[i];
                break;
            }
        }
        if (avcCodecInfo == null) {
            avcCodecInfo = mAvcCodecInfos[0];
        }

        MediaCodecInfo.CodecCapabilities capabilities = avcCodecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        String codec = avcCodecInfo.getName();
        String mime = MediaFormat.MIMETYPE_VIDEO_AVC;

        int iFrameInterval = 1; // seconds between I-frames

        // Takes the first advertised profile level, so an encoder that lists none makes this
        // throw.
        MediaCodecInfo.CodecProfileLevel codecProfileLevel = capabilities.profileLevels[0];
        LogHelper.i(TAG, "codec="+codec);
        return new VideoEncodeConfig(w, h, bitrate, framerate, iFrameInterval, codec, mime, codecProfileLevel);
    }

    private void initVideoAudioCodec(final CallbackManager.MyCallback<Object> action){
        LogHelper.i(TAG, "initVideoAudioCodec1");
        // Both lookups run asynchronously; each stores its list and increments initCount.
        Utils.findEncodersByTypeAsync(MediaFormat.MIMETYPE_VIDEO_AVC, new Utils.Callback() {
            @Override
            public void onResult(MediaCodecInfo[] infos) {
                mAvcCodecInfos = infos;
                LogHelper.i(TAG, "initVideoAudioCodec.video.count=" + infos.length);
                for (int ii = 0; ii < infos.length; ii++) {
                    LogHelper.i(TAG, "Video.codecName=" + infos[ii].getName());
                }
                initCount++;
                if(initCount>=2){
                    action.invoke(null);
                }
            }
        });
        Utils.findEncodersByTypeAsync(MediaFormat.MIMETYPE_AUDIO_AAC, new Utils.Callback() {
            @Override
            public void onResult(MediaCodecInfo[] infos) {
                mAacCodecInfos = infos;
                LogHelper.i(TAG, "initVideoAudioCodec.audio.count=" + infos.length);
                for (int ii = 0; ii < infos.length; ii++) {
                    LogHelper.i(TAG, "Audio.codecName=" + infos[ii].getName());
                }

                initCount++;
                if(initCount>=2){
                    action.invoke(null);
                }
            }
        });
    }
    public boolean isLandscape(){
        LogHelper.i(TAG, "isLandscape="+mCtx.getResources().getConfiguration().orientation);
        // Reads mCtx, so it needs init first and fails after dispose.
        return mCtx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void stopRecord() {

        // A stop during "starting" is ignored and the recorder is kept.
        if(recordStatus.equals("starting")){
            return;
        }


        if (mRecorder != null) {
            mRecorder.quit();
            // Nulling the recorder makes the next startRecord build a fresh one.
            mRecorder = null;
        }
    }
    /**
     * Set by each startRecord and read by deleteVideo.
     */
    public File full_video_path = null;
    private void deleteVideo() {
        if (full_video_path!=null && full_video_path.exists())
            //noinspection ResultOfMethodCallIgnored
            full_video_path.delete();
    }
    public void abort() {
        // The flag is set before stopping so that onStop sees it.
        mIsAbort=true;
        stopRecord();
    }

    public void dispose() {
        // The next createInstance makes a new object with status "none" and no activity, so init
        // repeats codec discovery; this object's recorder and file path are not cleared.
        recordStatus = "stop";
        mActivity = null;
        mCtx = null;
        mWorkHandler = null;
        mAvcCodecInfos = null;
        mAacCodecInfos = null;
        instance = null;
    }


}
