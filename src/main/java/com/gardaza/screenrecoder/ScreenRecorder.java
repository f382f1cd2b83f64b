/*
 * start creates a HandlerThread and runs record on it. record builds the muxer, the video encoder
 * and, optionally, the AudioRecord and audio encoder, then points a virtual display at the video
 * encoder's surface. From then on the encoder callbacks drive everything: audio input buffers are
 * filled from the microphone, each encoder's first output format adds a muxer track, and encoded
 * samples are written once the muxer has started. A failure in record, a codec error, the
 * projection stopping, or quit all lead to stop. stop releases everything and posts onStop, and
 * mStopped turns every later callback into a no-op.
 */
package com.gardaza.screenrecoder;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.gardaza.ane.java.LogHelper;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the projection's virtual display through a video encoder's input surface and, when an
 * audio config is given, the microphone through an AudioEncoder, into one MediaMuxer file. The
 * work runs on its own thread; the Callback is called on the main thread.
 */
public class ScreenRecorder {
    private static final String TAG = "ScreenRecorder";

    public interface Callback {
        void onStop(Throwable error);

        void onStart();

        void onRecording(long presentationTimeUs);
    }

    private final VideoEncodeConfig mVideoConfig;
    private final AudioEncodeConfig mAudioConfig;
    private final int mDpi;
    private final MediaProjection mProjection;
    private final String mDstPath;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Atomic because quit can be called from the caller's thread and also from the projection
     * callback on the recorder's thread.
     */
    private final AtomicBoolean mQuit = new AtomicBoolean(false);
    private Callback mCallback;
    private HandlerThread mThread;
    private Handler mHandler;

    // Touched only on the recorder's thread.
    private VideoEncoder mVideoEncoder;
    private AudioEncoder mAudioEncoder;
    private AudioRecord mAudioRecord;
    private VirtualDisplay mVirtualDisplay;
    private MediaMuxer mMuxer;
    /**
     * A track index of -1 means the muxer has no track yet for that encoder.
     */
    private int mVideoTrack = -1;
    private int mAudioTrack = -1;
    private boolean mMuxerStarted = false;
    private boolean mStopped = false;
    /**
     * mAudioBytes counts the PCM bytes queued so far. mAudioStartUs stays -1 until the first audio
     * buffer and then holds the microsecond time of that first read.
     */
    private long mAudioBytes = 0;
    private long mAudioStartUs = -1;

    private final MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // When the projection stops, the recording ends through quit, the same way as a
            // caller's request.
            quit();
        }
    };

    public ScreenRecorder(VideoEncodeConfig video, AudioEncodeConfig audio, int dpi, MediaProjection mp, String dstPath) {
        mVideoConfig = video;
        mAudioConfig = audio;
        mDpi = dpi;
        mProjection = mp;
        mDstPath = dstPath;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public void start() {
        mThread = new HandlerThread(TAG);
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    record();
                } catch (Exception e) {
                    // Any exception during setup goes to stop with that error, which releases
                    // whatever was already made and reports onStop(error).
                    stop(e);
                }
            }
        });
    }

    /** Ends the recording; a second call does nothing. */
    public void quit() {
        // If quit runs before start has created mHandler, the flag is set but nothing is posted,
        // and any later quit call also does nothing.
        if (mQuit.compareAndSet(false, true) && mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    stop(null);
                }
            });
        }
    }

    private void record() throws Exception {
        mMuxer = new MediaMuxer(mDstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        mVideoEncoder = new VideoEncoder(mVideoConfig);
        mVideoEncoder.setCallback(mEncoderCallback);
        mVideoEncoder.prepare();
        if (mAudioConfig != null) {
            // Any channelCount other than 2 records mono.
            int channelMask = mAudioConfig.channelCount == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int minBufferSize = AudioRecord.getMinBufferSize(mAudioConfig.sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT);
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mAudioConfig.sampleRate, channelMask,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, 4096) * 2);
            // The record must be started before the audio encoder's input callbacks call read on
            // it.
            mAudioRecord.startRecording();
            mAudioEncoder = new AudioEncoder(mAudioConfig);
            mAudioEncoder.setCallback(mEncoderCallback);
            mAudioEncoder.prepare();
        }
        // Android 14 refuses a virtual display from a projection without a registered callback.
        mProjection.registerCallback(mProjectionCallback, mHandler);
        // The display has the encoder's frame size and renders into its input surface, so frames
        // reach the encoder with no further calls.
        mVirtualDisplay = mProjection.createVirtualDisplay(TAG + "-display", mVideoConfig.width, mVideoConfig.height,
                mDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mVideoEncoder.getInputSurface(), null, null);
        LogHelper.i(TAG, "recording to " + mDstPath);
    }

    /**
     * Both encoders share this callback and are told apart by comparing the encoder with
     * mVideoEncoder and mAudioEncoder.
     */
    private final BaseEncoder.Callback mEncoderCallback = new BaseEncoder.Callback() {
        @Override
        public void onInputBufferAvailable(BaseEncoder encoder, int index) {
            // The video encoder is fed by its surface; only the microphone fills input buffers.
            if (mStopped || encoder != mAudioEncoder) {
                return;
            }
            MediaCodec codec = encoder.getEncoder();
            ByteBuffer buffer = codec.getInputBuffer(index);
            // The sound is stamped on the clock of the surface's frames (System.nanoTime): the time
            // of the first read plus the length of the sound read before the sample.
            if (mAudioStartUs < 0) {
                mAudioStartUs = System.nanoTime() / 1000;
            }
            // A negative error code from read becomes 0, so an empty buffer is queued and neither
            // the byte count nor the clock moves.
            int read = Math.max(0, mAudioRecord.read(buffer, buffer.remaining()));
            // The stamp uses the bytes counted before this read, so it marks the buffer's first
            // sample. At 44100 Hz stereo there are 176400 bytes per second, so after 17640 bytes
            // the stamp is the start time plus 100000 µs.
            long presentationTimeUs = mAudioStartUs + mAudioBytes * 1000000L / (mAudioConfig.sampleRate * mAudioConfig.channelCount * 2L);
            mAudioBytes += read;
            codec.queueInputBuffer(index, 0, read, presentationTimeUs, 0);
        }

        @Override
        public void onOutputFormatChanged(BaseEncoder encoder, MediaFormat format) {
            // Once the muxer has started, later format changes are ignored, because MediaMuxer
            // accepts no new tracks after start.
            if (mStopped || mMuxerStarted) {
                return;
            }
            if (encoder == mVideoEncoder) {
                mVideoTrack = mMuxer.addTrack(format);
            } else {
                mAudioTrack = mMuxer.addTrack(format);
            }
            // The muxer starts once every track is known.
            if (mVideoTrack >= 0 && (mAudioEncoder == null || mAudioTrack >= 0)) {
                mMuxer.start();
                mMuxerStarted = true;
                // The key frame may have come before the start and been dropped: ask for another.
                Bundle sync = new Bundle();
                // The key takes the value 0; its presence is what makes the request.
                sync.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
                mVideoEncoder.getEncoder().setParameters(sync);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // mCallback must have been set with setCallback, because it is read on the
                        // main thread when this post runs.
                        mCallback.onStart();
                    }
                });
            }
        }

        @Override
        public void onOutputBufferAvailable(BaseEncoder encoder, int index, MediaCodec.BufferInfo info) {
            if (mStopped) {
                return;
            }
            MediaCodec codec = encoder.getEncoder();
            // Codec-config buffers are never written as samples; the muxer takes that data from
            // the track format.
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            // Samples that come before the muxer starts are dropped.
            if (mMuxerStarted && !config && info.size > 0) {
                mMuxer.writeSampleData(encoder == mVideoEncoder ? mVideoTrack : mAudioTrack, codec.getOutputBuffer(index), info);
                // Copied into a final local so the posted runnable keeps this sample's time.
                final long presentationTimeUs = info.presentationTimeUs;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mCallback.onRecording(presentationTimeUs);
                    }
                });
            }
            // Every output buffer is handed back, written or dropped, so the codec can reuse it.
            codec.releaseOutputBuffer(index, false);
        }

        @Override
        public void onError(Encoder encoder, Exception exception) {
            // A codec error ends the recording and reports that exception.
            stop(exception);
        }
    };

    /** Runs on the recorder's thread: releases everything once and reports onStop. */
    private void stop(final Throwable error) {
        if (mStopped) {
            return;
        }
        mStopped = true;
        LogHelper.i(TAG, "stop error=" + error);
        try {
            // The display is released first so no more frames are rendered into the surface, then
            // the projection, microphone, encoders and muxer follow.
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
            }
            // Unregistered before the projection is stopped, so the projection's onStop does not
            // call back into quit.
            mProjection.unregisterCallback(mProjectionCallback);
            mProjection.stop();
            if (mAudioRecord != null) {
                mAudioRecord.stop();
                mAudioRecord.release();
            }
            for (BaseEncoder encoder : new BaseEncoder[]{mVideoEncoder, mAudioEncoder}) {
                if (encoder != null) {
                    encoder.stop();
                    encoder.release();
                }
            }
            if (mMuxer != null) {
                // Only a started muxer is stopped; one that never started is just released.
                if (mMuxerStarted) {
                    mMuxer.stop();
                }
                mMuxer.release();
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "release error=" + e.toString());
        }
        // quitSafely lets messages that are already due run before the looper ends.
        mThread.quitSafely();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // error is null when the recording ended through quit.
                mCallback.onStop(error);
            }
        });
    }
}
