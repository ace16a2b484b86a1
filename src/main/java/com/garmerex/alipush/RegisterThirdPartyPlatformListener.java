/*
 * Hook initCloudChannel calls right after requesting cloud registration, without awaiting its
 * result.
 */
package com.garmerex.alipush;

public interface RegisterThirdPartyPlatformListener {
    void onRegisterPlatforms();
}
