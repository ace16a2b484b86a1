package com.garmerex.alivodlib;

public final class R {
    private R() {}
}
