package com.garmerex.geolocaiton;

import android.content.Context;

/**
 * Backend contract behind LocationManager. initWithContext must run before startLocation or
 * stopLocation.
 */
public interface CubeLocationManagerInterface {

    /**
     * 初始化
     * @param context
     */
    void initWithContext(Context context);

    /**
     * 开始定位
     * @param locationCallbackListener 定位成功从回调
     */
    void startLocation(LocationCallbackListener locationCallbackListener);

    /**
     * 关闭定位
     */
    void stopLocation();
}
