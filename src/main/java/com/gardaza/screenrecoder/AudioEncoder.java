/*
 * Feeds an AudioEncodeConfig to BaseEncoder: its codecName goes to the superclass constructor and
 * its toFormat() supplies the MediaFormat.
 */
package com.gardaza.screenrecoder;

import android.media.MediaFormat;

class AudioEncoder extends BaseEncoder {
    private final AudioEncodeConfig mConfig;

    AudioEncoder(final AudioEncodeConfig config) {
        super(config.codecName);
        mConfig = config;
    }

    @Override
    public MediaFormat createMediaFormat() {
        return mConfig.toFormat();
    }
}
