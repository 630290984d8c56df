/* Stand-in for Radius Networks' android-ibeacon-service (never published to a registry): the
 * error reported to an IBeaconDataNotifier when a beacon's data cannot be had. */
package com.radiusnetworks.ibeacon.client;

public class DataProviderException extends Exception {
    public DataProviderException() {
        super();
    }

    public DataProviderException(String message) {
        super(message);
    }

    public DataProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
