/* Stand-in for pwittchen's NetworkEvents library (not served by the registry here): the event
 * NetworkEvents posts when the connectivity status changes. */
package com.github.pwittchen.networkevents.library.event;

import com.github.pwittchen.networkevents.library.ConnectivityStatus;

public final class ConnectivityChanged {
    private final ConnectivityStatus connectivityStatus;

    public ConnectivityChanged(ConnectivityStatus connectivityStatus) {
        this.connectivityStatus = connectivityStatus;
    }

    public ConnectivityStatus getConnectivityStatus() {
        return connectivityStatus;
    }

    @Override public String toString() {
        return "ConnectivityChanged{" + connectivityStatus + "}";
    }
}
