/* Stand-in for Radius Networks' android-ibeacon-service (never published to a registry): a set of
 * beacons given by proximity UUID, major and minor; a null field matches any value. Regions are
 * told apart by their unique id. */
package com.radiusnetworks.ibeacon;

public class Region {
    private final String uniqueId;
    private final String proximityUuid;
    private final Integer major;
    private final Integer minor;

    public Region(String uniqueId, String proximityUuid, Integer major, Integer minor) {
        if (uniqueId == null) {
            throw new NullPointerException("uniqueId may not be null");
        }
        this.uniqueId = uniqueId;
        this.proximityUuid = proximityUuid == null ? null : proximityUuid.toLowerCase();
        this.major = major;
        this.minor = minor;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public Integer getMajor() {
        return major;
    }

    public Integer getMinor() {
        return minor;
    }

    public boolean matchesIBeacon(IBeacon iBeacon) {
        if (proximityUuid != null && (iBeacon.getProximityUuid() == null
                || !proximityUuid.equalsIgnoreCase(iBeacon.getProximityUuid()))) {
            return false;
        }
        if (major != null && major.intValue() != iBeacon.getMajor()) {
            return false;
        }
        return minor == null || minor.intValue() == iBeacon.getMinor();
    }

    @Override public boolean equals(Object o) {
        return o instanceof Region && ((Region) o).uniqueId.equals(uniqueId);
    }

    @Override public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override public String toString() {
        return "proximityUuid: " + proximityUuid + " major: " + major + " minor:" + minor;
    }
}
