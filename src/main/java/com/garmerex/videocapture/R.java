package com.garmerex.videocapture;

public final class R {
    private R() {}

    public static final class color {
        public static int transparent = 2131100535;
        public static int white = 2131100564;

        private color() {}
    }

    public static final class drawable {
        public static int btn_play3 = 2131230845;
        public static int cancel = 2131230852;
        public static int close = 2131230853;
        public static int close_icon_white = 2131230854;
        public static int confirm = 2131230888;
        public static int playback = 2131231015;
        public static int recorderlib_video_cancel = 2131231078;
        public static int recorderlib_video_focus = 2131231079;

        private drawable() {}
    }

    public static final class id {
        public static int btnCancel = 2131361912;
        public static int btnClose = 2131361914;
        public static int btnConfirm = 2131361915;
        public static int btnPlayVideo = 2131361917;
        public static int previewView = 2131362289;
        public static int previewView2 = 2131362290;
        public static int recordButton = 2131362316;
        public static int videoView = 2131362506;

        private id() {}
    }

    public static final class layout {
        public static int activity_video_capture = 2131558431;
        public static int activity_video_recorder = 2131558432;

        private layout() {}
    }

    public static final class style {
        public static int NoActionBar = 2132017478;

        private style() {}
    }
}
