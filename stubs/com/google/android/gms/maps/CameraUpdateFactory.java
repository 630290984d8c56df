/* Stand-in for Google Maps Android API CameraUpdateFactory (play-services-maps, not usable here):
   makes the camera moves that the stand-in GoogleMap applies. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Centres on the point, keeping the zoom. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return CameraUpdate.latLng(latLng);
    }

    /** Centres on the point at the given zoom. */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return CameraUpdate.latLngZoom(latLng, zoom);
    }

    /** Centres on the bounds, zoomed so they fit inside the map less padding pixels on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        if (bounds == null) {
            throw new NullPointerException("bounds must not be null");
        }
        return CameraUpdate.latLngBounds(bounds, padding);
    }
}
