/*
 * Tests how LocationHelper fills its cached position and heading from the last known fixes,
 * depending on which location permission is granted. Before each test the cache is reset to the
 * defaults, and the private lastLocationUpdateTime is zeroed through reflection so that an earlier
 * test's update cannot throttle this one. A GPS fix with a bearing and a network fix without one
 * are then installed in Robolectric's LocationManager. Fine permission should read the GPS fix,
 * coarse the network fix, and with neither the defaults stay.
 */
package com.sr.openbyd.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationHelper helper = LocationHelper.INSTANCE;

    @Before
    public void startFromDefaults() throws Exception {
        helper.setMockLocation(LocationHelper.DEFAULT_LAT, LocationHelper.DEFAULT_LON, 0.0);
        Field lastUpdate = LocationHelper.class.getDeclaredField("lastLocationUpdateTime");
        lastUpdate.setAccessible(true);
        // The receiver is null because the field is static on LocationHelper.
        lastUpdate.setLong(null, 0L);
        fix(LocationManager.GPS_PROVIDER, 48.1, 11.5, 30f);
        fix(LocationManager.NETWORK_PROVIDER, 50.0, 8.6, 0f);
    }

    @Test
    public void fineTakesTheGpsFixAtMostOnceInFiveSeconds() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        helper.updateVehicleLocation(app);
        assertPosition(48.1, 11.5);
        assertEquals(30.0, helper.getCachedHeading(), 0.001);

        // A new GPS fix right after the first is ignored, because updates less than five seconds
        // apart keep the cached position.
        fix(LocationManager.GPS_PROVIDER, 40.0, 3.7, 0f);
        helper.updateVehicleLocation(app);
        assertPosition(48.1, 11.5);
    }

    @Test
    public void coarseTakesTheNetworkFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        helper.updateVehicleLocation(app);
        assertPosition(50.0, 8.6);
    }

    @Test
    public void withoutPermissionTheDefaultsStay() {
        helper.updateVehicleLocation(app);
        assertPosition(LocationHelper.DEFAULT_LAT, LocationHelper.DEFAULT_LON);
    }

    private void fix(String provider, double lat, double lon, float bearing) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The bearing is only set when it is non-zero, so the network fix carries no bearing at
        // all.
        if (bearing != 0f) location.setBearing(bearing);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, location);
    }

    private void assertPosition(double lat, double lon) {
        assertEquals(lat, helper.getCachedLat(), 0.0);
        assertEquals(lon, helper.getCachedLon(), 0.0);
    }
}
