package com.gardaza.screenrecoder;

public final class R {
    public static final class array {
        public static final int audio_channels = 0x7f050001;
        public static final int iframeintervals = 0x7f050004;
        public static final int orientations = 0x7f050005;
        public static final int video_bitrates = 0x7f050002;
        public static final int video_framerates = 0x7f050003;
        public static final int video_resolutions = 0x7f050000;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int button_default = 0x7f060001;
        public static final int button_pressed = 0x7f060000;
        public static final int opaque_blue = 0x7f060002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f070000;
        public static final int activity_vertical_margin = 0x7f070001;
    }
    public static final class drawable {
        public static final int ic_launcher_background = 0x7f020000;
        public static final int ic_launcher_foreground = 0x7f020001;
        public static final int ic_launcher_foreground_1 = 0x7f020004;
        public static final int ic_stat_recording = 0x7f020002;
        public static final int mycolor = 0x7f020003;
    }
    public static final class id {
        public static final int btnClose = 0x7f0a0003;
        public static final int btnStart = 0x7f0a0001;
        public static final int btnStop = 0x7f0a0002;
        public static final int textView1 = 0x7f0a0000;
    }
    public static final class layout {
        public static final int activity_test = 0x7f040000;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
        public static final int ic_launcher_round = 0x7f030001;
    }
    public static final class string {
        public static final int btnClose = 0x7f080005;
        public static final int btnStart = 0x7f080003;
        public static final int btnStop = 0x7f080004;
        public static final int hello_world = 0x7f080001;
        public static final int test_button1 = 0x7f080002;
        public static final int title_activity_main = 0x7f080000;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f090000;
        public static final int AppTheme = 0x7f090001;
    }
}
