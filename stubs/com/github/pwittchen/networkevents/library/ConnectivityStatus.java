/* Stand-in for pwittchen's NetworkEvents library (not served by the registry here): the network
 * state carried by ConnectivityChanged; toString() gives the status text (OFFLINE is "offline"). */
package com.github.pwittchen.networkevents.library;

public enum ConnectivityStatus {
    UNKNOWN("unknown"),
    WIFI_CONNECTED("connected to WiFi"),
    WIFI_CONNECTED_HAS_INTERNET("connected to WiFi (Internet available)"),
    WIFI_CONNECTED_HAS_NO_INTERNET("connected to WiFi (Internet not available)"),
    MOBILE_CONNECTED("connected to mobile network"),
    OFFLINE("offline");

    public final String status;

    ConnectivityStatus(String status) {
        this.status = status;
    }

    @Override public String toString() {
        return status;
    }
}
