/* Stand-in for Google Maps Android API BitmapDescriptorFactory (play-services-maps, not usable
   here): makes BitmapDescriptors that remember their source resource. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
