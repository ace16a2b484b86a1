package com.garmerex.geolocaiton;

/**
 * Passed to startLocation. A successful fix delivers latitude, longitude and accuracy.
 */
public interface LocationCallbackListener {

    /**
     * 定位成功回调
     * @param cubeLocation 定位信息
     */
    void onSuccess(CubeLocation cubeLocation);

    /**
     * 定位失败回调
     * @param errorCode 错误码
     * @param errorMsg  错误信息
     */
    void onError(Integer errorCode, String errorMsg);
}
