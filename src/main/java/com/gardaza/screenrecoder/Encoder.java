package com.gardaza.screenrecoder;

import java.io.IOException;

interface Encoder {

    void setCallback(Callback callback);

    void prepare() throws IOException;

    void stop();

    void release();

    interface Callback {

        void onError(Encoder encoder, Exception exception);
    }
}
