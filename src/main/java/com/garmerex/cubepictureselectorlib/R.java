package com.garmerex.cubepictureselectorlib;

public final class R {

    private R() {

    }

    public static final class layout {

        private layout() {
        }

        public static int cube_pictureselector_camerax_only_take_picture = 0x7f0d002b;
        public static int layout_custom_view = 0x7f0d0042;
        public static int picturepdf_activity_only_take_picture = 0x7f0d009a;
        public static int picturepdf_layout_translucent = 0x7f0d009c;
    }

    public static final class id {

        private id() {
        }

        public static int closeTv = 0x7f0a00a1;
        public static int countTv = 0x7f0a00c1;
        public static int finishTv = 0x7f0a0107;
        public static int takePicIv = 0x7f0a0277;
        public static int thumbnailFl = 0x7f0a028c;
        public static int thumbnailIv = 0x7f0a028d;
        public static int viewFinder = 0x7f0a02ce;
        public static int iv_delete = 0x7f0a014a;
        public static int iv_close = 0x7f0a0149;
        public static int capture_effect_view = 0x7f0a008a;
        public static int capture_effect_view2 = 0x7f0a008b;
        public static int tv_number_indicator = 0x7f0a02b2;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int picturepdf_pdf_index_bg = 0x7f080126;
        public static int icon_close = 0x7f0800cc;
        public static int icon_delete = 0x7f0800cd;
        public static int default_placeholder = 0x7f0800a9;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f100000;
    }

    public static final class string {

        private string() {
        }

        public static int picturepdf_app_name = 0x7f1300f9;
        public static int picturepdf_pdf_load_error = 0x7f1300fe;
        public static int picturepdf_no_pic_toast = 0x7f1300fd;
        public static int picturepdf_confirm_back = 0x7f1300fa;
        public static int picturepdf_max_take_pic_hint = 0x7f1300fc;
        public static int picturepdf_down_load_cancel = 0x7f1300fb;
        public static int picturepdf_print = 0x7f1300ff;
        public static int common_common_error = 0x7f130055;
        public static int common_hint = 0x7f13005d;
        public static int common_common_take_pic_error = 0x7f13005a;
    }

    public static final class color {

        private color() {
        }

        public static int white = 0x7f060394;

        public static int picturepdf_transparent = 0x7f060335;
    }

    public static final class style {

        private style() {
        }

        public static int picturepdf_transparent = 0x7f140494;

    }

    public static final class dimen {

        private dimen() {
        }

        public static int navigation_bar_height = 0x7f07033b;
        public static int status_bar_height = 0x7f070357;
    }
}
