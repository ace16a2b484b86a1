package com.garmerex.security;

public final class R {
    private R() {}
}
