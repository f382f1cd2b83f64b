package com.ixranex.richwebview;

public final class R {
    private R(){}

    public static final class anim {
        private anim(){}

        public static int richwebview_slide_in_left = 2130771992;
        public static int richwebview_slide_in_right = 2130771993;
        public static int richwebview_slide_out_left = 2130771994;
        public static int richwebview_slide_out_right = 2130771995;
    }

    public static final class drawable {
        private drawable(){}

        public static int ic_default_action_btn_for_custom_tab = 2131165287;
        public static int ic_default_close_btn_for_custom_tab = 2131165288;
    }

    public static final class style {
        private style(){}
        public static int Theme_Transparent = 2131689745;
    }
}
