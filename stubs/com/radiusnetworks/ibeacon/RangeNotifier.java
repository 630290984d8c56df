/* Stand-in for Radius Networks' android-ibeacon-service (never published to a registry): told
 * the beacons seen in a ranged region on each ranging pass. */
package com.radiusnetworks.ibeacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<IBeacon> iBeacons, Region region);
}
