/*
 * Relays Android location updates from one provider to a LocationController. Each new fix goes to
 * success, and a disabled or out-of-service provider goes to fail. Updates flow only between
 * start, which registers this listener with the LocationManager, and stop, which removes it.
 */
package tv.melsadex.sdk.legacy.ebz.controller.listeners;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import tv.melsadex.sdk.legacy.ebz.controller.LocationController;

public class LocListener implements LocationListener {

    LocationController mLocationController;
    private String mProvider;
    private LocationManager mLocMan;


    public LocListener( Context c, int refr,
                       LocationController ormmaLocationController, String provider){

        mLocationController = ormmaLocationController;
        mLocMan = ((LocationManager) c.getSystemService(Context.LOCATION_SERVICE));
        mProvider = provider;

    }

    public void onLocationChanged(Location loc){
        mLocationController.success(loc);
    }

    public void onProviderDisabled(String provider){
        mLocationController.fail();
    }

    public void onProviderEnabled(String provider){

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // AVAILABLE and TEMPORARILY_UNAVAILABLE statuses are ignored; only OUT_OF_SERVICE reports
        // failure.
        if (status == LocationProvider.OUT_OF_SERVICE) {
            mLocationController.fail();
        }
    }

    public void stop(){
        mLocMan.removeUpdates(this);
    }

    public void start(){
        // A zero minimum time and a zero minimum distance ask for every update the provider
        // produces.
        mLocMan.requestLocationUpdates(mProvider, 0L, 0.0F, this);
    }

}
