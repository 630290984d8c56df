/* Stand-in for Google Maps Android API CameraUpdate (play-services-maps, not usable here): a camera
   move made by CameraUpdateFactory, which the stand-in GoogleMap applies to its camera position. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private static final int LAT_LNG = 0;
    private static final int LAT_LNG_ZOOM = 1;
    private static final int LAT_LNG_BOUNDS = 2;

    private final int kind;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    private CameraUpdate(int kind, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.kind = kind;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    static CameraUpdate latLng(LatLng target) {
        return new CameraUpdate(LAT_LNG, target, 0f, null, 0);
    }

    static CameraUpdate latLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(LAT_LNG_ZOOM, target, zoom, null, 0);
    }

    static CameraUpdate latLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(LAT_LNG_BOUNDS, null, 0f, bounds, padding);
    }

    /** The camera after this update, for a map view of the given size in pixels. */
    CameraPosition applyTo(CameraPosition current, int widthPx, int heightPx, float density) {
        switch (kind) {
            case LAT_LNG:
                return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
            case LAT_LNG_ZOOM:
                return new CameraPosition(target, clampZoom(zoom), current.tilt, current.bearing);
            default:
                float fit = fitZoom(widthPx - 2 * padding, heightPx - 2 * padding, density);
                // Before layout (or when the padding leaves no room) there is no size to fit the
                // bounds into: the camera is centred on them and keeps its zoom.
                float newZoom = Float.isNaN(fit) ? current.zoom : fit;
                return new CameraPosition(bounds.getCenter(), newZoom, 0f, 0f);
        }
    }

    /** Largest zoom at which the bounds fit the given pixel area on a 256dp-tile Mercator map. */
    private float fitZoom(int widthPx, int heightPx, float density) {
        if (widthPx <= 0 || heightPx <= 0) {
            return Float.NaN;
        }
        double tile = 256.0 * (density > 0 ? density : 1f);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        double lngFraction = lngSpan / 360.0;
        double latFraction = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoomX = lngFraction > 0 ? log2(widthPx / tile / lngFraction) : MAX_ZOOM;
        double zoomY = latFraction > 0 ? log2(heightPx / tile / latFraction) : MAX_ZOOM;
        return clampZoom((float) Math.min(zoomX, zoomY));
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }
}
