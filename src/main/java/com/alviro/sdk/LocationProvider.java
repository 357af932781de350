/*
 * Picks a recent, accurate last-known device location without requesting new fixes. Permissions
 * are checked once at construction. getLocation() tries the GPS provider, then the network
 * provider, and returns the first last-known fix that has an accuracy under 100 meters and is less
 * than two minutes old, or null otherwise.
 */
package com.alviro.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

class LocationProvider {

    /**
     * Location.getAccuracy() is in meters, so a fix must be better than 100 m; a fix without
     * accuracy data is rejected.
     */
    private static final float MINIMAL_ACCURACY = 100f;
    /**
     * Two minutes, which is 120000 ms.
     */
    private static final long MAX_TIME_FROM_FIX = 2 * 60 * 1000L;

    private LocationManager locationManager = null;
    private boolean hasFineLocationPermission = false;
    private boolean hasCoarseLocationPermission = false;

    public LocationProvider(Context context) {
        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            // Fine permission also covers coarse, so holding it enables both providers.
            hasFineLocationPermission = true;
            hasCoarseLocationPermission = true;
        } else if (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            hasCoarseLocationPermission = true;
        }
        // Permissions are not rechecked later, so a grant made after construction is not seen by
        // this instance.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLocation() {
        if (locationManager == null && Logger.isLoggable(Log.ASSERT)) {
            Logger.wtf(LocationProvider.class, "Location manager should be initialized.");
        }

        Location location = null;

        // try GPS first
        if (locationManager != null && hasFineLocationPermission) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Location lastLocationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (lastLocationGPS != null && lastLocationGPS.hasAccuracy() && lastLocationGPS.getAccuracy() < MINIMAL_ACCURACY) {
                    // Math.abs lets a fix stamped slightly in the future count by its distance
                    // from now; a fix 90 s old passes and one 150 s old does not.
                    long timeFromFix = Math.abs(System.currentTimeMillis() - lastLocationGPS.getTime());
                    if (timeFromFix < MAX_TIME_FROM_FIX) {
                        location = lastLocationGPS;
                    }
                }
            }
        }

        // if there is no good GPS fix try the network
        if (location == null && locationManager != null && hasCoarseLocationPermission) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Location lastLocationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // Uses the same accuracy and age rules as GPS. For example, a GPS fix of 150 m
                // falls through to here, and a network fix of 40 m that is 30 s old is returned.
                if (lastLocationNetwork != null && lastLocationNetwork.hasAccuracy() && lastLocationNetwork.getAccuracy() < MINIMAL_ACCURACY) {
                    long timeFromFix = Math.abs(System.currentTimeMillis() - lastLocationNetwork.getTime());
                    if (timeFromFix < MAX_TIME_FROM_FIX) {
                        location = lastLocationNetwork;
                    }
                }
            }
        }
        // Null when neither provider yields a fix meeting both limits, or when no location
        // permission is held.
        return location;
    }
}
