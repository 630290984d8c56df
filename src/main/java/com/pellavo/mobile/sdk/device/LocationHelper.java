/*
 * Keeps the best-known device position in memory and returns it as text. The constructor seeds it
 * from the last GPS fix, or from the last network fix if there is no GPS fix, then subscribes to
 * network updates that replace it only when they are at least as accurate. getLatitude and
 * getLongitude can be called at any time and report "0.0" until a fix exists.
 */
package com.pellavo.mobile.sdk.device;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationHelper {
    private Location lastLocation= null;
    private LocationManager locationManager= null;

    public LocationHelper(Context context){
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if(locationManager!=null){
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(lastLocation == null)
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            //from now, update your location from network provider only
            startLocationUpdates();

        }
    }
    private void startLocationUpdates(){
        if(locationManager!=null){
            // At most one update per 1000 ms with no minimum distance; with no looper argument the
            // callbacks run on the constructing thread's looper, so the constructor must run on a
            // thread that has one.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, new LocationListener() {
                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }

                @Override
                public void onLocationChanged(Location newLoc) {
                    // Accuracy is a radius in meters, so smaller is better: with a current fix of
                    // 50, a new fix of 30 replaces it and one of 80 is ignored.
                    if(lastLocation==null||(newLoc.getAccuracy()<=lastLocation.getAccuracy()))//first fix, or at least as accurate as the current one
                    {
                        lastLocation = newLoc;
                    }
                }
            });
        }
    }
    public String getLatitude(){
        if(lastLocation!=null)
            return lastLocation.getLatitude()+"";
        return "0.0";
    }
    public String getLongitude(){
        if(lastLocation!=null)
            return lastLocation.getLongitude()+"";
        return "0.0";
    }
}
