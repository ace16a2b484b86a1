package com.garmerex.malimalihome;

public final class R {
    private R(){

    }

    public static final class color {
        private color() {
        }

        public static int cdv_background_color = 2131099713;
        public static int cdv_splashscreen_background = 2131099714;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int common_common_title_height = 2131165293;
        public static int common_common_title_height2 = 2131165294;
        public static int dp_40 = 2131165373;
        public static int scannerlib_common_margin = 2131166027;
        public static int scannerlib_text_12 = 2131166028;
        public static int scannerlib_text_14 = 2131166029;
        public static int scannerlib_text_16 = 2131166030;
        public static int scannerlib_text_20 = 2131166031;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_action_next_item = 2131230900;
        public static int ic_action_previous_item = 2131230901;
        public static int ic_action_remove = 2131230902;
        public static int ic_cdv_splashscreen = 2131230910;
    }

    public static final class id {
        private id() {
        }

        public static int textView = 2131362431;
    }

    public static final class layout {
        private layout() {
        }

        public static int biometric_activity = 2131558433;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131755008;
    }

    public static final class string {
        private string() {
        }

        public static int activity_name = 2131951645;
        public static int app_name = 2131951651;
        public static int default_web_client_id = 2131951712;
        public static int facebook_app_id = 2131951718;
        public static int facebook_client_token = 2131951719;
        public static int fb_login_protocol_scheme = 2131951720;
        public static int gcm_defaultSenderId = 2131951728;
        public static int google_api_key = 2131951732;
        public static int google_app_id = 2131951733;
        public static int google_crash_reporting_api_key = 2131951734;
        public static int google_storage_bucket = 2131951735;
        public static int launcher_name = 2131951747;
        public static int project_id = 2131951873;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_App_SplashScreen = 2132017705;
        public static int Theme_Cordova_App_DayNight = 2132017728;
        public static int TransparentTheme = 2132017929;
    }

    public static final class xml {
        private xml() {
        }

        public static int cdv_core_file_provider_paths = 2132148225;
        public static int config = 2132148226;
        public static int opener_paths = 2132148227;
    }

}
