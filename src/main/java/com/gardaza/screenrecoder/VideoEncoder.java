/*
 * Builds the video config's encoder with an input surface. The surface is created in the hook that
 * runs between configure and start, the recorder hands it to the virtual display, and release
 * frees it before the codec is released.
 */
package com.gardaza.screenrecoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

/**
 * Encoder fed through its input surface, with its output format built from the video config.
 */
class VideoEncoder extends BaseEncoder {
    private final VideoEncodeConfig mConfig;
    private Surface mSurface;

    VideoEncoder(VideoEncodeConfig config) {
        super(config.codecName);
        mConfig = config;
    }

    @Override
    MediaFormat createMediaFormat() {
        return mConfig.toFormat();
    }

    @Override
    void onEncoderConfigured(MediaCodec encoder) {
        mSurface = encoder.createInputSurface();
    }

    Surface getInputSurface() {
        // Returns null before prepare and after release.
        return mSurface;
    }

    @Override
    public void release() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        super.release();
    }
}
