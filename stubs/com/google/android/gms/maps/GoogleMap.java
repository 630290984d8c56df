/* Stand-in for Google Maps Android API GoogleMap (play-services-maps, not usable here): a map with
   no drawing that keeps its markers, camera position, listeners and my-location layer, so the app
   runs and a test can read them back and play the user's taps (performMarkerClick and friends). */
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private int nextMarkerId = 0;
    private Marker infoWindowMarker;
    private View view;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), CameraUpdate.MIN_ZOOM, 0f, 0f);

    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;

    private LocationSource locationSource;
    private SourceListener activeSourceListener;
    private boolean myLocationEnabled;
    private Location myLocation;

    GoogleMap(Context context) {
        this.context = context;
    }

    /** The fragment's view this map lives in (null while the fragment has none). */
    void setView(View view) {
        this.view = view;
    }

    // ---- markers ----

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        Marker marker = new Marker(this, "m" + nextMarkerId++, options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker from the map. */
    public void clear() {
        for (Marker marker : new ArrayList<Marker>(markers)) {
            marker.remove();
        }
        infoWindowMarker = null;
    }

    /** Stand-in accessor: the markers on the map now, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    /** Stand-in hook for Marker.remove. */
    public void markerRemoved(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
        }
    }

    /** Stand-in hook for Marker.showInfoWindow / hideInfoWindow: one info window at a time. */
    public void infoWindowShown(Marker marker) {
        infoWindowMarker = marker;
    }

    /** Stand-in accessor: the marker whose info window is open, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    // ---- camera ----

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update);
    }

    /**
     * The stand-in has no frames to animate through: the camera takes its final position at once
     * and the change listener hears of it on the main looper, as at the animation's end.
     */
    public void animateCamera(CameraUpdate update) {
        applyCamera(update);
    }

    private void applyCamera(CameraUpdate update) {
        if (update == null) {
            throw new NullPointerException("CameraUpdate must not be null");
        }
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        float density = context.getResources().getDisplayMetrics().density;
        final CameraPosition position = update.applyTo(cameraPosition, width, height, density);
        cameraPosition = position;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    // ---- clicks ----

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        this.mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        this.mapLongClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        this.myLocationButtonClickListener = listener;
    }

    /**
     * Stand-in trigger: the user taps the marker. Unless the listener consumes the tap, the map
     * opens the marker's info window and centres the camera on it.
     */
    public void performMarkerClick(Marker marker) {
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException("marker is not on this map: " + marker);
        }
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return;
        }
        marker.showInfoWindow();
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /** Stand-in trigger: the user taps the marker's info window; the listener hears of it. */
    public void performInfoWindowClick(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** Stand-in trigger: the user taps the map at the point; an open info window closes. */
    public void performMapClick(LatLng point) {
        infoWindowMarker = null;
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** Stand-in trigger: the user long-presses the map at the point. */
    public void performMapLongClick(LatLng point) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(point);
        }
    }

    /**
     * Stand-in trigger: the user taps the my-location button (there only while the layer is on).
     * Unless the listener consumes it, the camera centres on the last fix, if any.
     */
    public void performMyLocationButtonClick() {
        if (!myLocationEnabled) {
            throw new IllegalStateException("the my-location button is not shown: my-location layer not enabled");
        }
        if (myLocationButtonClickListener != null && myLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        if (myLocation != null) {
            animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())));
        }
    }

    // ---- my-location layer ----

    /**
     * Turns the my-location layer on or off. Turning it on needs ACCESS_FINE_LOCATION or
     * ACCESS_COARSE_LOCATION granted, else SecurityException. While on, the location source set
     * with setLocationSource is active and its fixes become getMyLocation(). The stand-in has no
     * location provider of its own: without a source no fix arrives.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !hasLocationPermission()) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (enabled) {
            activateSource();
        } else {
            deactivateSource();
            myLocation = null;
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setLocationSource(LocationSource source) {
        deactivateSource();
        locationSource = source;
        if (myLocationEnabled) {
            activateSource();
        }
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        this.myLocationChangeListener = listener;
    }

    /** The layer's last fix, or null before one arrives; IllegalStateException while the layer is off. */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            throw new IllegalStateException("MyLocation layer not enabled");
        }
        return myLocation;
    }

    private boolean hasLocationPermission() {
        int pid = Process.myPid();
        int uid = Process.myUid();
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid) == PackageManager.PERMISSION_GRANTED;
    }

    private void activateSource() {
        if (locationSource != null) {
            activeSourceListener = new SourceListener();
            locationSource.activate(activeSourceListener);
        }
    }

    private void deactivateSource() {
        if (locationSource != null && activeSourceListener != null) {
            activeSourceListener = null;
            locationSource.deactivate();
        }
    }

    /** Handed to the location source; fixes reaching a listener no longer active are dropped. */
    private final class SourceListener implements LocationSource.OnLocationChangedListener {
        @Override
        public void onLocationChanged(Location location) {
            if (this != activeSourceListener || location == null) {
                return;
            }
            myLocation = location;
            if (myLocationChangeListener != null) {
                myLocationChangeListener.onMyLocationChange(location);
            }
        }
    }
}
