/*
 * Keeps one process-wide cache of latitude, longitude and heading in static fields, read through
 * INSTANCE's getters. updateVehicleLocation refreshes it from LocationManager's last known fix, at
 * most one attempt per 5 seconds, and setMockLocation overwrites it directly. Until either one
 * writes, the getters return the defaults and a heading of 0.
 */
package com.sr.openbyd.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public final class LocationHelper {
    public static final LocationHelper INSTANCE = new LocationHelper();

    private static final String TAG = "LocationHelper";
    
    public static final double DEFAULT_LAT = 39.9042;
    public static final double DEFAULT_LON = 116.4074;

    private static double cachedLat = DEFAULT_LAT;
    private static double cachedLon = DEFAULT_LON;
    private static double cachedHeading = 0.0;
    /**
     * Zero lets the first call pass the throttle.
     */
    private static long lastLocationUpdateTime = 0;

    private LocationHelper() {
    }

    public final double getCachedLat() {
        return cachedLat;
    }

    public final double getCachedLon() {
        return cachedLon;
    }

    public final double getCachedHeading() {
        return cachedHeading;
    }

    /**
     * Updates the location cache from system LocationManager at most once every 5 seconds.
     */
    public final void updateVehicleLocation(Context context) {
        long now = System.currentTimeMillis();
        if (now - lastLocationUpdateTime < 5000) {
            return;
        }
        // Stamped before the lookup, so a call that finds no fix or throws still blocks retries.
        // Example: a call at T runs, one at T+4999 returns at once, one at T+5000 runs.
        lastLocationUpdateTime = now;

        try {
            Object serviceObj = context.getSystemService(Context.LOCATION_SERVICE);
            LocationManager locationManager = serviceObj instanceof LocationManager ? (LocationManager) serviceObj : null;
            if (locationManager != null) {
                boolean fineGranted = context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean coarseGranted = context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                if (fineGranted || coarseGranted) {
                    Location location = null;
                    // With fine permission, GPS is tried first and network is the fallback; with
                    // only coarse permission, only network is asked.
                    if (fineGranted) {
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location == null) {
                            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        }
                    } else {
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }

                    if (location != null) {
                        cachedLat = location.getLatitude();
                        cachedLon = location.getLongitude();
                        // Without a bearing the old heading stays, so it can come from an older
                        // fix than lat and lon.
                        if (location.hasBearing()) {
                            cachedHeading = location.getBearing();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to update vehicle location", e);
        }
    }
    
    /**
     * Leaves the throttle alone; a later update that finds a fix overwrites these values.
     */
    public final void setMockLocation(double lat, double lon, double heading) {
        cachedLat = lat;
        cachedLon = lon;
        cachedHeading = heading;
    }
}
