package com.garmerex.facebook;

public final class R {
    private R() {}

}
