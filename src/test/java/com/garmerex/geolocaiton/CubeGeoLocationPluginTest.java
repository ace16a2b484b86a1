/*
 * Exercises CubeGeoLocationPlugin's getCurrentLocation with the "native" argument through AppHost,
 * using Robolectric's LocationManager shadow for the last known fix, simulated later fixes and
 * provider state. The tests cover the reported fix and that it ends the request, the error when
 * both location permissions are denied, and the settings screen opened when GPS is off.
 */
package com.garmerex.geolocaiton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.provider.Settings;

import com.garmerex.malimalihome.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Job 29: one fix from the phone's gps or network provider, as {longitude, latitude, accuracy}. */
@RunWith(RobolectricTestRunner.class)
public class CubeGeoLocationPluginTest {

    @Test
    public void firstFixIsReportedAndEndsTheRequest() throws Exception {
        AppHost host = AppHost.start();
        // The same LocationManager the plugin gets from the activity, so its shadow controls what
        // the plugin sees.
        android.location.LocationManager phone = (android.location.LocationManager)
                host.activity().getSystemService(Context.LOCATION_SERVICE);

        String id = host.nextCallbackId("CubeGeoLocationPlugin");
        // exec settles before returning, so the first fix is already among these results.
        List<AppHost.Result> r = host.exec("CubeGeoLocationPlugin", "getCurrentLocation", "[\"native\"]");
        // the gps, asked first, gives the first fix
        Location gps = phone.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
        JSONObject fix = (JSONObject) r.get(0).message;
        assertEquals(gps.getLongitude(), fix.getDouble("longitude"), 1e-9);
        assertEquals(gps.getLatitude(), fix.getDouble("latitude"), 1e-9);
        // A looser tolerance here, as accuracy is a float, against 1e-9 for the double
        // coordinates.
        assertEquals(gps.getAccuracy(), fix.getDouble("accuracy"), 1e-6);
        assertTrue(r.get(0).keepCallback);

        // the first fix removed the updates: a later one is not reported
        shadowOf(phone).simulateLocation(fix(android.location.LocationManager.GPS_PROVIDER, 1, 2, 3f));
        host.settle();
        assertEquals(1, host.results(id).size());
    }

    @Test
    public void noLocationPermissionGivesTheError() {
        AppHost host = AppHost.start();
        // Both permissions that start() granted are taken back, and the call yields a single error
        // result.
        shadowOf(host.activity().getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        List<AppHost.Result> r = host.exec("CubeGeoLocationPlugin", "getCurrentLocation", "[\"native\"]");
        assertEquals(1, r.size());
        assertFalse(r.get(0).ok());
    }

    @Test
    public void gpsOffOpensTheLocationSettings() {
        AppHost host = AppHost.start();
        // With the GPS provider disabled, the plugin's next started activity must be the location
        // settings screen.
        shadowOf((android.location.LocationManager) host.activity().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        host.exec("CubeGeoLocationPlugin", "getCurrentLocation", "[\"native\"]");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(host.activity()).getNextStartedActivity().getAction());
    }

    /**
     * Builds a fix stamped with the current time; latitude comes before longitude in the
     * arguments.
     */
    private static Location fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
