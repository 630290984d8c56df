/* Stand-in for Google Maps Android API Marker (play-services-maps, not usable here): a marker kept
   by the stand-in GoogleMap, with its position, title, snippet, icon and info-window state. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap map;
    private final String id;
    private LatLng position;
    private final String title;
    private final String snippet;
    private BitmapDescriptor icon;
    private boolean removed;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /** Stand-in accessor: the icon last set (null = default marker). */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Shows this marker's info window (hiding any other); a marker without title and snippet has none. */
    public void showInfoWindow() {
        if (!removed && (title != null || snippet != null)) {
            map.infoWindowShown(this);
        }
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.infoWindowShown(null);
        }
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    /** Takes the marker off its map; later calls do nothing. */
    public void remove() {
        if (!removed) {
            removed = true;
            map.markerRemoved(this);
        }
    }

    @Override
    public String toString() {
        return "Marker{id=" + id + ", position=" + position + ", title=" + title + "}";
    }
}
