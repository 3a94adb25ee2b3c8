package com.quaratec.utility;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

/**
 * This class contains the location currently being tracked by the
 * application.
 *
 * <p>At any point in time, there is a singleton location being tracked
 * by the application. The location is updated through the LocationListener
 * callbacks and can be accessed by calling getLocation() on the instance.
 *
 * <p>Call the initialize() static method once upon application creation.
 * </p>
 */
public class LocationTracker implements LocationListener {

    public static final String CLASS_NAME = LocationTracker.class.getName();
    public static final boolean DEBUG_METHOD_CALLS = false;
    public static final boolean DEBUG_THIS = false;

    /**
     * Held by a static singleton for the life of the process, so it should be the application
     * context, as initialize() asks.
     */
    private final Context mContext;
    private static LocationTracker mInstance = null;

    // To flag if location providers are enabled
    private boolean mGPSEnabled = false;
    private boolean mNetworkEnabled = false;

    // Single location tracked by the application
    private Location mLocation = null;

    private LocationManager mLocationManager = null;

    private LocationTracker(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> enabledProviders = mLocationManager.getProviders(true);
        mNetworkEnabled = enabledProviders.contains(LocationManager.NETWORK_PROVIDER);
        mGPSEnabled = enabledProviders.contains(LocationManager.GPS_PROVIDER);
    }

    /**
     * Creates the singleton instance if it does not exist yet.
     *
     * @param context Application context
     */
    public static void initialize(Context context) {
        // Only the first call creates the instance, and later contexts are ignored. getInstance()
        // returns null until this has run.
        if (mInstance == null) {
            mInstance = new LocationTracker(context);
        }
    }

    /**
     * Returns the Singleton LocationTracker instance owned by the application
     *
     * @return The only instance of LocationTracker
     */
    public static LocationTracker getInstance() {
        return mInstance;
    }

    /**
     * Only logs the call; no location updates are requested.
     */
    public synchronized void start() {
        // The tag says onCreate although this is start(), and nothing is logged while DEBUG_THIS
        // is false.
        Dlog.v(CLASS_NAME + ".onCreate()", "start", DEBUG_THIS);
    }

    public synchronized void stop() {
    }

    /**
     * Record whether a provider is enabled, and if no providers are enabled,
     * set the location to null
     */
    private synchronized void updateProvider(String provider, boolean enabled) {
        Dlog.v(CLASS_NAME + ".updateProvider()", "updateProvider: provider = " + provider
                + ", enabled = " + enabled, DEBUG_THIS);

        // provider must be non-null. Providers other than network and GPS leave both flags
        // unchanged.
        if (provider.equals(LocationManager.NETWORK_PROVIDER)) {
            mNetworkEnabled = enabled;
        } else if (provider.equals(LocationManager.GPS_PROVIDER)) {
            mGPSEnabled = enabled;
        }

        // Both flags start from the providers enabled at construction, so a disable callback
        // clears the location only when neither provider is known to be on.
        if ((mNetworkEnabled == false) && (mGPSEnabled == false)) {
            Dlog.w(CLASS_NAME + ".updateProvider()", "updateProvider: no provider enabled", DEBUG_THIS);
            // Cleared so getLocation() reports no location rather than a stale fix.
            mLocation = null;
        }
    }


    private synchronized void updateLocation(Location location) {
        // location must be non-null: toString() runs to build the message even when logging is
        // off.
        Dlog.v(CLASS_NAME + ".updateLocation()", "updateLocation: " + location.toString(), DEBUG_THIS);
        mLocation = location;
    }

    /**
     * Gets the only location currently tracked by the application
     *
     * @return Android <code>Location</code> or <code>null</code> if location not available
     */
    public synchronized Location getLocation() {
        return mLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The callbacks go through synchronized helpers, so getLocation() on another thread sees
        // the latest value.
        updateLocation(location);
    }

    @Override
    public void onProviderDisabled(String provider) {
        updateProvider(provider, false);
    }

    @Override
    public void onProviderEnabled(String provider) {
        updateProvider(provider, true);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Dlog.v(CLASS_NAME + ".onStatusChanged()",
                "onStatusChanged: provider = " + provider + ", status = " + status, DEBUG_THIS);
    }
}
