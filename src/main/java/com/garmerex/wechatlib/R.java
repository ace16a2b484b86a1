package com.garmerex.wechatlib;

public final class R {

    private R() {
    }
}
