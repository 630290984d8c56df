/* Stand-in for Radius Networks' android-ibeacon-service (never published to a registry): the
 * key/value data attached to a beacon. */
package com.radiusnetworks.ibeacon;

import java.util.Set;

public interface IBeaconData {
    String get(String key);

    void set(String key, String value);

    Set<String> keySet();
}
