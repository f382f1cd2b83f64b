package com.gardaza.ane.CommonExtension;

public final class R {

    private R() {}

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
    }

    public static final class string {
        private string() {}

        public static int hello_world = 2131623994;
        public static int test_button1 = 2131623998;
        public static int title_activity_main = 2131624008;
    }

    public static final class style {
        private style() {}

        public static int AppBaseTheme = 2131689477;
        public static int AppTheme = 2131689478;
    }

    public static final class color {
        private color() {}

        public static int button_default = 2131034152;
        public static int button_pressed = 2131034155;
    }

    public static final class id {
        private id() {}

        public static int button_showDialog = 2131230809;
    }
}
