package group.cottrell.android.forms;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

/**
 * Tracks the device's location in the background while a form that geostamps its answers is
 * active, and keeps the best recent fix for the answers to stamp. FormStore starts it with such a
 * submission and stops it when the submission is cleared; LocationsUtil starts it once the user
 * grants the location permissions. Fixes that a location question acquires itself are fed in too.
 */
public final class Locator {

    /**
     * A fix this much newer than the kept one replaces it whatever its accuracy.
     */
    private static final long SIGNIFICANTLY_NEWER_MS = 2 * 60 * 1000;

    /**
     * A newer fix from the same provider replaces the kept one unless it is less accurate by more
     * than this.
     */
    private static final float SIGNIFICANTLY_LESS_ACCURATE_M = 200f;

    private static final long MIN_UPDATE_INTERVAL_MS = 10 * 1000;

    private static final String[] PROVIDERS =
            {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /**
     * Non-null while updates are requested.
     */
    private static LocationManager locationManager;

    private static Location bestLocation;

    private static final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            offer(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private Locator() {
    }

    /**
     * Requests updates from the GPS and network providers, if the location permissions are
     * granted. Updates arrive on the main thread, so this may be called from any thread. Does
     * nothing while already started.
     */
    @SuppressLint("MissingPermission")
    public static synchronized void start(Context context) {
        if (locationManager != null) {
            return;
        }
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager =
                (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }

        boolean requested = false;
        for (String provider : PROVIDERS) {
            if (manager.getAllProviders().contains(provider)) {
                try {
                    // A recent last known fix serves until the first update arrives.
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null
                            && System.currentTimeMillis() - last.getTime() < SIGNIFICANTLY_NEWER_MS) {
                        offer(last);
                    }
                    manager.requestLocationUpdates(provider, MIN_UPDATE_INTERVAL_MS, 0f, listener,
                            Looper.getMainLooper());
                    requested = true;
                } catch (SecurityException | IllegalArgumentException e) {
                    FormsLog.logErrorLocally("Locator", "start", e);
                }
            }
        }
        if (requested) {
            locationManager = manager;
            FormsLog.logInfo("Locator", "started");
        }
    }

    /**
     * Ends the updates and forgets the kept fix, so a later form is never stamped with it.
     */
    public static synchronized void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(listener);
            locationManager = null;
            FormsLog.logInfo("Locator", "stopped");
        }
        bestLocation = null;
    }

    /**
     * @return a copy of the best recent fix, or null when there is none.
     */
    public static synchronized Location currentLocation() {
        return bestLocation == null ? null : new Location(bestLocation);
    }

    public static void locationAcquiredExternally(Location location) {
        offer(location);
    }

    private static synchronized void offer(Location location) {
        if (location != null && isBetter(location, bestLocation)) {
            bestLocation = new Location(location);
        }
    }

    private static boolean isBetter(Location location, Location current) {
        if (current == null) {
            return true;
        }

        long timeDelta = location.getTime() - current.getTime();
        if (timeDelta > SIGNIFICANTLY_NEWER_MS) {
            return true;
        } else if (timeDelta < -SIGNIFICANTLY_NEWER_MS) {
            return false;
        }
        boolean isNewer = timeDelta > 0;

        float accuracyDelta = location.getAccuracy() - current.getAccuracy();
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > SIGNIFICANTLY_LESS_ACCURATE_M;
        boolean isSameProvider = TextUtils.equals(location.getProvider(), current.getProvider());

        return isMoreAccurate
                || (isNewer && !isLessAccurate)
                || (isNewer && !isSignificantlyLessAccurate && isSameProvider);
    }
}
