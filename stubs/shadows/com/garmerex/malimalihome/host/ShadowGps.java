package com.garmerex.malimalihome.host;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Host stand-in for the phone's GPS and network location: soon after each requestLocationUpdates,
 * an enabled provider gives a fix, 10 m accurate, at the position that the system property
 * "phone.location" sets as "latitude,longitude" (by default 22.2819,114.1582).
 */
@Implements(LocationManager.class)
public class ShadowGps extends ShadowLocationManager {

    @Implementation
    protected void requestLocationUpdates(String provider, long minTimeMs, float minDistanceM, LocationListener listener) {
        super.requestLocationUpdates(provider, minTimeMs, minDistanceM, listener);
        String[] position = System.getProperty("phone.location", "22.2819,114.1582").split(",");
        Location fix = new Location(provider);
        fix.setLatitude(Double.parseDouble(position[0].trim()));
        fix.setLongitude(Double.parseDouble(position[1].trim()));
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isProviderEnabled(provider)) {
                simulateLocation(fix);
            }
        });
    }
}
