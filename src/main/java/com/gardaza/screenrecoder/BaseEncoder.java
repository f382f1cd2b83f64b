/*
 * Wraps one MediaCodec encoder that is created by codec name. prepare creates the codec and
 * registers a MediaCodec callback that forwards each codec event to the Callback, passing this
 * wrapper instead of the codec. It then configures the codec with the subclass's format, runs the
 * subclass hook, and starts it. setCallback must come before prepare, because the forwarding reads
 * mCallback when each event arrives. stop and release do nothing before prepare, and release
 * clears the codec, so calling it again does nothing.
 */
package com.gardaza.screenrecoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * One MediaCodec encoder in asynchronous mode. Its events reach the Callback on the thread that
 * called prepare().
 */
abstract class BaseEncoder implements Encoder {

    interface Callback extends Encoder.Callback {

        void onInputBufferAvailable(BaseEncoder encoder, int index);

        void onOutputFormatChanged(BaseEncoder encoder, MediaFormat format);

        void onOutputBufferAvailable(BaseEncoder encoder, int index, MediaCodec.BufferInfo info);
    }

    private final String mCodecName;
    private MediaCodec mEncoder;
    private Callback mCallback;

    BaseEncoder(String codecName) {
        mCodecName = codecName;
    }

    abstract MediaFormat createMediaFormat();

    /** Called between configure and start, for what must be made then (an input surface). */
    void onEncoderConfigured(MediaCodec encoder) {
    }

    @Override
    public void setCallback(Encoder.Callback callback) {
        // The cast means a callback that is only an Encoder.Callback, not a BaseEncoder.Callback,
        // fails here with ClassCastException.
        mCallback = (Callback) callback;
    }

    @Override
    public void prepare() throws IOException {
        mEncoder = MediaCodec.createByCodecName(mCodecName);
        mEncoder.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                mCallback.onInputBufferAvailable(BaseEncoder.this, index);
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                mCallback.onOutputBufferAvailable(BaseEncoder.this, index, info);
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                mCallback.onError(BaseEncoder.this, e);
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                mCallback.onOutputFormatChanged(BaseEncoder.this, format);
            }
        });
        mEncoder.configure(createMediaFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        onEncoderConfigured(mEncoder);
        mEncoder.start();
    }

    MediaCodec getEncoder() {
        return mEncoder;
    }

    @Override
    public void stop() {
        if (mEncoder != null) {
            // stop leaves mEncoder set, so getEncoder still returns the codec until release.
            mEncoder.stop();
        }
    }

    @Override
    public void release() {
        if (mEncoder != null) {
            mEncoder.release();
            mEncoder = null;
        }
    }
}
