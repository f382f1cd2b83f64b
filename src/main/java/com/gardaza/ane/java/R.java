package com.gardaza.ane.java;

public final class R {
    public static final class array {
        public static final int audio_channels=0x7f030001;
        public static final int iframeintervals=0x7f030004;
        public static final int orientations=0x7f030005;
        public static final int video_bitrates=0x7f030002;
        public static final int video_framerates=0x7f030003;
        public static final int video_resolutions=0x7f030000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int button_default=0x7f040001;
        public static final int button_pressed=0x7f040000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
    }
    public static final class layout {
        public static final int activity_test=0x7f020000;
    }
    public static final class string {
        public static final int btnClose=0x7f060005;
        public static final int btnStart=0x7f060003;
        public static final int btnStop=0x7f060004;
        public static final int hello_world=0x7f060001;
        public static final int test_button1=0x7f060002;
        public static final int title_activity_main=0x7f060000;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f070000;
        public static final int AppTheme=0x7f070001;
    }
}
