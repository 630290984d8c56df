/* Stand-in for Google Maps Android API LocationSource (play-services-maps, not usable here): a
   provider of fixes for the map's my-location layer; GoogleMap activates it while the layer is on. */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {

    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
