package com.garmerex.common;

public final class R {
    private R() {}

    public static final class color {
        public static int common_blue = 2131099733;
        public static int common_common_60d887 = 2131099734;
        public static int common_common_black = 2131099735;
        public static int common_common_black_mask = 2131099736;
        public static int common_common_color_08b192 = 2131099737;
        public static int common_common_color_222222 = 2131099738;
        public static int common_common_color_555555 = 2131099739;
        public static int common_common_color_5d5d5d = 2131099740;
        public static int common_common_color_write = 2131099741;
        public static int common_dimgray = 2131099742;
        public static int common_mediumaquamarine = 2131099743;
        public static int common_red = 2131099744;
        public static int common_white = 2131099745;
        public static int common_yellow = 2131099746;

        private color() {}
    }

    public static final class dimen {
        public static int common_common_common_margin = 2131165288;
        public static int common_common_text_12 = 2131165289;
        public static int common_common_text_14 = 2131165290;
        public static int common_common_text_16 = 2131165291;
        public static int common_common_text_20 = 2131165292;
        public static int common_common_title_height = 2131165293;
        public static int common_dp1 = 2131165295;
        public static int common_dp10 = 2131165296;
        public static int common_dp15 = 2131165297;
        public static int common_dp2 = 2131165298;
        public static int common_dp20 = 2131165299;
        public static int common_dp25 = 2131165300;
        public static int common_dp3 = 2131165301;
        public static int common_dp30 = 2131165302;
        public static int common_dp35 = 2131165303;
        public static int common_dp4 = 2131165304;
        public static int common_dp40 = 2131165305;
        public static int common_dp45 = 2131165306;
        public static int common_dp5 = 2131165307;
        public static int common_dp50 = 2131165308;
        public static int common_dp55 = 2131165309;
        public static int common_dp6 = 2131165310;
        public static int common_dp60 = 2131165311;
        public static int common_dp7 = 2131165312;
        public static int common_dp8 = 2131165313;
        public static int common_dp9 = 2131165314;

        private dimen() {}
    }

    public static final class drawable {
        public static int common_common_dot_bg = 2131230883;
        public static int common_general_return = 2131230884;
        public static int common_take_pic_btn = 2131230885;
        public static int icon = 2131230922;

        private drawable() {}
    }

    public static final class id {
        public static int centerItem = 2131361938;
        public static int leftItem = 2131362136;
        public static int rightItem = 2131362323;

        private id() {}
    }

    public static final class layout {
        public static int common_layout_title_content = 2131558442;

        private layout() {}
    }

    public static final class string {
        public static int common_cancel = 2131951698;
        public static int common_common_app_name = 2131951699;
        public static int common_common_close = 2131951700;
        public static int common_common_error = 2131951701;
        public static int common_common_file_no_exists = 2131951702;
        public static int common_common_finish = 2131951703;
        public static int common_common_loading_hint = 2131951704;
        public static int common_common_save = 2131951705;
        public static int common_common_take_pic_error = 2131951706;
        public static int common_confirm = 2131951707;
        public static int common_hint = 2131951709;

        private string() {}
    }

    public static final class style {
        public static int common_common_theme = 2132018323;

        private style() {}
    }
}
