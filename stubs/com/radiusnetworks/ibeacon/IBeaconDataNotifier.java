/* Stand-in for Radius Networks' android-ibeacon-service (never published to a registry): told
 * the result of IBeacon.requestData(). */
package com.radiusnetworks.ibeacon;

import com.radiusnetworks.ibeacon.client.DataProviderException;

public interface IBeaconDataNotifier {
    void iBeaconDataUpdate(IBeacon iBeacon, IBeaconData data, DataProviderException exception);
}
