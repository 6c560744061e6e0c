package cn.velsalin;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * Location manager, keeps the cached current location up to date from GPS.
 *
 * <p>
 * Please review your app permission to make sure you have queried following current location
 * capability
 * </p>
 *
 * <code>
 * <uses-permission android:name="android.permission.ACCESS_COARSE_LOCATION" />
 * <uses-permission android:name="android.permission.ACCESS_FINE_LOCATION" />
 * </code>
 *
 */
public class BCLocationManager {

    private static BCLocationManager instance;

    private static LocationManager mLocationManager;

    private BCLocationManager() {
    }

    /**
     * The context is used only on the first call; later calls return the same instance and ignore
     * their argument.
     */
    public static synchronized BCLocationManager getInstance(
            final Context context
    ) {
        if (instance == null) {
            instance = new BCLocationManager();
            mLocationManager = (LocationManager) context.
                    getSystemService(Context.LOCATION_SERVICE);
        }
        return instance;
    }

    private static Location mLocation;

    /**
     * Start a location update manager sync-up process, the created location listening member
     * is passed as an anonymous to LocationManager thus this function only need to be call
     * once.
     */
    public void startUpdate() {
        // Each call registers a further listener. The last known fix may be null, and then BCCache
        // is left unchanged.
        mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // keep the latest GPS location, updated every 10s or 5m
        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10 * 1000, 5,
                new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        // Each new fix replaces the cached current location.
                        mLocation = location;
                        BCCache.getInstance().currentLatitude = location.getLatitude();
                        BCCache.getInstance().currentLongitude = location.getLongitude();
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
                });

        if (mLocation != null) {
            BCCache.getInstance().currentLatitude = mLocation.getLatitude();
            BCCache.getInstance().currentLongitude = mLocation.getLongitude();
        }
    }

}
