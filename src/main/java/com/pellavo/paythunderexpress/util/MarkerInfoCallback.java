/*
 * Picasso callback that calls showInfoWindow again once the image has loaded, so the marker's
 * window is drawn anew. Throwables from that call and load errors are ignored.
 */
package com.pellavo.paythunderexpress.util;

import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Callback;

public class MarkerInfoCallback implements Callback {

    private Marker marker;

    public MarkerInfoCallback(Marker marker) {
        this.marker = marker;
    }

    @Override public void onSuccess() {
        try {
            marker.showInfoWindow();
        } catch(Throwable throwable){

        }
    }

    @Override public void onError() {
    }

}
