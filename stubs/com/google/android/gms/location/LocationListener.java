/* Stand-in for com.google.android.gms.location.LocationListener (Google Play services, not usable
 * here): receives the fixes of LocationServices.FusedLocationApi.requestLocationUpdates. */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
