package com.garmerex.systemshare;

public final class R {
    private R() {
    }

    public static final class layout {
        public static int activity_system_share = 2131558430;

        private layout() {
        }
    }
}
