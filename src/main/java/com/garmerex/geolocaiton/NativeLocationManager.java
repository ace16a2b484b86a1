/*
 * Gets a one-shot position from the platform location service and hands it to a
 * LocationCallbackListener as a CubeLocation. initWithContext must run first: it fetches the
 * system LocationManager, opens the location settings screen when GPS is off, and builds the
 * shared MyLocationListener. startLocation checks permissions and registers that listener with the
 * GPS and network providers. The first fix to arrive unregisters the listener and reports
 * latitude, longitude and accuracy. The stored callback is the only state shared between
 * startLocation and the listener, so a later startLocation replaces the callback that will be
 * told.
 */
package com.garmerex.geolocaiton;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.List;

public class NativeLocationManager implements CubeLocationManagerInterface {
    private static final String TAG = "GPS-Info";

    private Context context ;
    private MyLocationListener myLocationListener;
    private String bestProvider ;
    private android.location.LocationManager locationManager;
    private LocationCallbackListener locationCallbackListener;

    /**
     * 单例管理类
     */
    private static class NativeLocationManagerInstance{
        /**
         * The only instance, since the constructor is private; MyLocationListener reaches this
         * object's callback through getInstance.
         */
        static NativeLocationManager INSTANCE = new NativeLocationManager();
    }
    private NativeLocationManager(){
    }
    public static NativeLocationManager getInstance(){
        return NativeLocationManagerInstance.INSTANCE;
    }


    /**
     * 初始化定位服务
     * @param context
     */
    @Override
    public void initWithContext(Context context) {
        this.context = context;
        initLocationManager();
    }

    private void initLocationManager() {
        // 1.获取位置管理器
        locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // 2.判断GPS是否正常启动
        if (!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            // Only opens the settings screen; initialization carries on without waiting for the
            // user to turn GPS on.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Needed because the context may not be an Activity, and the platform requires a new
            // task when an activity is started from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        getProviders();
    }

    /**
     * 获取当前可用的位置获取提供者
     */
    private void getProviders() {
        //设置获取当前可用的位置获取提供者
        List<String> allProviders = locationManager.getProviders(true);
        // Logging only; the list of enabled providers is not kept.
        for (String aProvider : allProviders) {
            Log.e(TAG, aProvider);
        }

        //设置条件对象，注意这个位置对象也可以直接放在 getBestProvider() 方法参数中
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);//精确度
        criteria.setAltitudeRequired(true);//是否获取海拔信息
        criteria.setBearingRequired(false);//是否获取方向信息
        criteria.setSpeedRequired(false);//是否获取速度
        criteria.setPowerRequirement(Criteria.POWER_LOW); //设置低耗电模式
        // With enabledOnly set to false, providers that are switched off may also be chosen.
        bestProvider = locationManager.getBestProvider(criteria, false);//根据条件获取最佳的位置提供者  （仍然可能返回null）

        //实例化位置监听对象
        myLocationListener = new MyLocationListener();
    }



    /**
     * 开始定位
     * @param locationCallbackListener 定位成功回调
     */
    @Override
    public void startLocation(LocationCallbackListener locationCallbackListener) {
        // Stored first; MyLocationListener reads this field when a fix arrives, and a later call
        // overwrites it.
        this.locationCallbackListener = locationCallbackListener;
        // Either fine or coarse permission is enough to continue. Without both, the listener is
        // told of the error.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (locationCallbackListener != null) {
                // Nothing is registered in this case, so no fix or further callback follows.
                locationCallbackListener.onError(-1, "Location permission is not granted");
            }
            return;
        }
        Log.e(TAG, "startLocation: "    );
        //注册位置监听器
        //参数一：provider参数，也可以通过 bestProvider 获取
        //参数二：更新最短时间差 （ms）
        //参数三：更新的最小位置差，单位米
        //参数四：位置监听器
        // Before Android 12 the GPS provider needs the fine permission; with only the coarse one,
        // the network provider alone is asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Zero time and zero distance ask for every update, but the listener unregisters
            // itself on the first one.
            locationManager.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER   , 0, 0, myLocationListener);
        }
        // Registered in every case that passes the permission check; whichever provider answers
        // first wins.
        locationManager.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER , 0, 0, myLocationListener);
    }

    /**
     * 停止定位
     */
    @Override
    public void stopLocation() {
        Log.e(TAG, "stopLocation: "    );

        // Removes the listener from every provider it was registered with, so it serves both a
        // caller's stop and the listener's own stop after a fix.
        locationManager.removeUpdates(myLocationListener);
    }

    /**
     * 继承 LocationListener ，来获取位置监听
     * 监听回调
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            Log.e(TAG, "onLocationChanged");
            Log.e(TAG, "longitude = " + location.getLongitude());
            Log.e(TAG, "latitude = " + location.getLatitude());
            // Unregisters before reporting, so later fixes are not reported after this one.
            NativeLocationManager.getInstance().stopLocation();
            if(NativeLocationManager.getInstance().locationCallbackListener != null){
                // Only latitude, longitude and accuracy are copied; altitude and the other
                // Location fields are dropped.
                CubeLocation cubeLocation = new CubeLocation();
                cubeLocation.setLatitude(location.getLatitude());
                cubeLocation.setLongitude(location.getLongitude());
                cubeLocation.setAccuracy(location.getAccuracy());
                NativeLocationManager.getInstance().locationCallbackListener.onSuccess(cubeLocation);
            }
        }

        /**
         * The three provider callbacks below only log; provider changes are not passed to the
         * caller.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(TAG, "onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e(TAG, "onProviderDisabled");
        }
    }
}
