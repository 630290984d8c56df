/* Stand-in for Radius Networks' android-ibeacon-service (never published to a registry): one
 * beacon sighting. There is no Bluetooth scanner here: a test or host builds these and hands them
 * to IBeaconManager.reportBeacons(). The five-argument constructor estimates the distance in
 * metres from rssi and txPower (the usual log-distance curve) and the proximity from it. */
package com.radiusnetworks.ibeacon;

import com.radiusnetworks.ibeacon.client.DataProviderException;

public class IBeacon {
    public static final int PROXIMITY_UNKNOWN = 0;
    public static final int PROXIMITY_IMMEDIATE = 1;
    public static final int PROXIMITY_NEAR = 2;
    public static final int PROXIMITY_FAR = 3;

    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int proximity;
    private final double accuracy;
    private final int rssi;
    private final int txPower;

    public IBeacon(String proximityUuid, int major, int minor, int proximity, double accuracy, int rssi, int txPower) {
        this.proximityUuid = proximityUuid == null ? null : proximityUuid.toLowerCase();
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
        this.accuracy = accuracy;
        this.rssi = rssi;
        this.txPower = txPower;
    }

    public IBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
        this(proximityUuid, major, minor, proximityFor(accuracyFor(txPower, rssi)),
                accuracyFor(txPower, rssi), rssi, txPower);
    }

    /** Distance estimate in metres; -1 when rssi is 0 (no reading). */
    public static double accuracyFor(int txPower, int rssi) {
        if (rssi == 0 || txPower == 0) {
            return -1.0;
        }
        double ratio = rssi * 1.0 / txPower;
        if (ratio < 1.0) {
            return Math.pow(ratio, 10);
        }
        return 0.89976 * Math.pow(ratio, 7.7095) + 0.111;
    }

    public static int proximityFor(double accuracy) {
        if (accuracy < 0) {
            return PROXIMITY_UNKNOWN;
        }
        if (accuracy < 0.5) {
            return PROXIMITY_IMMEDIATE;
        }
        if (accuracy <= 4.0) {
            return PROXIMITY_NEAR;
        }
        return PROXIMITY_FAR;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getProximity() {
        return proximity;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }

    /**
     * Asks for the beacon's attached data. The data comes from whatever was stored with
     * IBeaconManager.putBeaconData(); without any, the notifier gets a DataProviderException.
     */
    public void requestData(IBeaconDataNotifier notifier) {
        IBeaconData data = IBeaconManager.lookupBeaconData(this);
        if (data != null) {
            notifier.iBeaconDataUpdate(this, data, null);
        } else {
            notifier.iBeaconDataUpdate(this, null, new DataProviderException("No data for " + this));
        }
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof IBeacon)) {
            return false;
        }
        IBeacon b = (IBeacon) o;
        return major == b.major && minor == b.minor
                && (proximityUuid == null ? b.proximityUuid == null : proximityUuid.equals(b.proximityUuid));
    }

    @Override public int hashCode() {
        return (proximityUuid == null ? 0 : proximityUuid.hashCode()) * 31 * 31 + major * 31 + minor;
    }

    @Override public String toString() {
        return "proximityUuid: " + proximityUuid + " major: " + major + " minor:" + minor
                + " accuracy: " + accuracy + " proximity: " + proximity;
    }
}
