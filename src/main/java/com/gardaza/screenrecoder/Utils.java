package com.gardaza.screenrecoder;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the encoders for one MIME type. findEncodersByTypeAsync runs the scan on a new thread
 * named after the type and posts the resulting array to a main-looper handler, where the callback
 * receives it.
 */
class Utils {

    interface Callback {
        void onResult(MediaCodecInfo[] infos);
    }

    /**
     * Looks up the encoders of one MIME type off the main thread and hands them to the callback on
     * the main thread.
     */
    static void findEncodersByTypeAsync(final String mimeType, final Callback callback) {
        // The handler is created on the caller's thread but bound to the main looper, so the
        // caller's thread needs no looper of its own.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MediaCodecInfo[] infos = findEncodersByType(mimeType);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(infos);
                    }
                });
            }
        }, "findEncoders-" + mimeType).start();
    }

    private static MediaCodecInfo[] findEncodersByType(String mimeType) {
        List<MediaCodecInfo> infos = new ArrayList<>();
        // Only the regular codec list is scanned, and the result keeps that list's order.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mimeType)) {
                    infos.add(info);
                    // The break stops at the first matching type, so an encoder is added once even
                    // if it lists the type more than once in different case.
                    break;
                }
            }
        }
        // When nothing matches, the result is an empty array, not null.
        return infos.toArray(new MediaCodecInfo[0]);
    }
}
