/*
 * Keeps one process-wide location facade that forwards every request to whichever
 * CubeLocationManagerInterface implementation it was given. initWithContext stores the context and
 * the implementation, then initializes that implementation at once. startLocation and stopLocation
 * only delegate, so an implementation must be set before either is called.
 */
package com.garmerex.geolocaiton;

import android.content.Context;

/**
 * @ClassName LocationManager
 * @Description 地址位置单例管理类
 */
public class LocationManager {

    private static final String TAG = "LocationManager";
    private Context applicationContext = null;
    private LocationCallbackListener locationCallbackListener  = null;
    CubeLocationManagerInterface cubeLocationManagerInterface  = null;

    /**
     * 单例管理类
     */
    private static class LocationManagerInstance{
        /**
         * Created when getInstance first touches the holder class, so the single instance is built
         * lazily and only once.
         */
        static LocationManager INSTANCE = new LocationManager();
    }
    private LocationManager(){

    }


    /**
     * Replaces the delegate without calling its initWithContext, so the new implementation must
     * already be initialized.
     */
    public void setLocationManagerInstance(CubeLocationManagerInterface cubeLocationManagerInterface){
        this.cubeLocationManagerInterface = cubeLocationManagerInterface;
    }

    public static LocationManager getInstance(){
        return LocationManagerInstance.INSTANCE;
    }

    /**
     * 初始化
     * @param context
     */
    public void initWithContext(Context context , CubeLocationManagerInterface cubeLocationManagerInterface){
        applicationContext = context;
        this.cubeLocationManagerInterface = cubeLocationManagerInterface;
        initLocation();
    }

    /**
     * 初始化定位
     */
    private void initLocation() {
        this.cubeLocationManagerInterface.initWithContext(applicationContext);
    }


    /**
     * 开始定位
     * @param locationCallbackListener 定位成功回调
     */
    public void startLocation(LocationCallbackListener locationCallbackListener){
        this.cubeLocationManagerInterface.startLocation(locationCallbackListener);
    }

    /**
     * 停止定位
     */
    public void stopLocation(){
        this.cubeLocationManagerInterface.stopLocation();
    }

}
