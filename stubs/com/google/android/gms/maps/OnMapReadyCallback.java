/* Stand-in for Google Maps Android API OnMapReadyCallback (play-services-maps, not usable here):
   called by SupportMapFragment.getMapAsync once the map can be used. */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
