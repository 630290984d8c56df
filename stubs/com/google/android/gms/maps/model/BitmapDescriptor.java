/* Stand-in for Google Maps Android API BitmapDescriptor (play-services-maps, not usable here): names
   the image a marker is drawn with; it records the drawable resource it was made from. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Stand-in accessor: the drawable resource id given to BitmapDescriptorFactory.fromResource. */
    public int getResourceId() {
        return resourceId;
    }
}
