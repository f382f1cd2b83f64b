package com.gardaza.ane.ScreenRecorderExtension;

public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int btnClose = 2131623978;
        public static int btnStart = 2131623979;
        public static int btnStop = 2131623980;
        public static int hello_world = 2131623994;
        public static int test_button1 = 2131623998;
        public static int title_activity_main = 2131624008;
    }

    public static final class style {
        private style() {}

        public static int AppBaseTheme = 2131689477;
        public static int AppTheme = 2131689478;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165290;
        public static int ic_launcher_foreground = 2131165291;
        public static int ic_stat_recording = 2131165292;
        public static int mycolor = 2131165295;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;
    }

    public static final class color {
        private color() {}
        public static int button_default = 2131034152;
        public static int button_pressed = 2131034155;
        public static int opaque_blue = 2131034181;
    }

    public static final class dimen {
        private dimen() {}

        public static int activity_horizontal_margin = 2131099726;
        public static int activity_vertical_margin = 2131099727;
    }

    public static final class array {
        private array() {}

        public static int audio_channels = 2130837504;
        public static int iframeintervals = 2130837505;
        public static int orientations = 2130837506;
        public static int video_bitrates = 2130837507;
        public static int video_framerates = 2130837508;
        public static int video_resolutions = 2130837509;
    }
}
