package com.garmerex.geolocaiton;

public final class R {
    private R(){

    }
}
