package com.garmerex.pdf;

public final class R {
    private R() {

    }

    public static final class color {
        private color() {
        }

        public static int picturepdf_transparent = 2131100469;
        public static int white = 2131100564;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int icon_delete = 2131230925;
        public static int pdflib_print = 2131231003;
        public static int pdflib_share = 2131231004;
        public static int picturepdf_pdf_index_bg = 2131231014;
        public static int scannerlib_edit = 2131231098;
        public static int scannerlib_sort = 2131231099;
    }

    public static final class id {
        private id() {
        }

        public static int centerItem = 2131361938;
        public static int closeTv = 2131361953;
        public static int indexTv = 2131362110;
        public static int pdfRecyclerView = 2131362275;
        public static int photo_view = 2131362282;
        public static int printIv = 2131362292;
        public static int printTv = 2131362293;
        public static int shareIv = 2131362361;
    }

    public static final class layout {
        private layout() {
        }

        public static int pdf_page = 2131558549;
        public static int pdf_preview_activity = 2131558550;
        public static int picturepdf_activity_preview_pdf = 2131558555;
        public static int picturepdf_layout_translucent = 2131558556;
    }

    public static final class string {
        private string() {
        }

        public static int common_common_file_no_exists = 2131951702;
        public static int picturepdf_app_name = 2131951865;
        public static int picturepdf_confirm_back = 2131951866;
        public static int picturepdf_down_load_cancel = 2131951867;
        public static int picturepdf_max_take_pic_hint = 2131951868;
        public static int picturepdf_no_pic_toast = 2131951869;
        public static int picturepdf_pdf_load_error = 2131951870;
        public static int picturepdf_print = 2131951871;
        public static int picturepdf_share = 2131951872;
    }

    public static final class style {
        private style() {
        }

        public static int picturepdf_transparent = 2132018324;
    }
}
