/* Stand-in for Radius Networks' android-ibeacon-service (never published to a registry): the
 * ranging manager, one per application. There is no Bluetooth scan here: bind(consumer) connects
 * at once (onIBeaconServiceConnect()), and reportBeacons(...) plays one ranging pass with the
 * beacons a test or host gives it, calling the RangeNotifier once for each ranged region with
 * the beacons that region matches (possibly none), while at least one consumer is bound. */
package com.radiusnetworks.ibeacon;

import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IBeaconManager {
    private static IBeaconManager instance;

    private final Context context;
    private final List<IBeaconConsumer> consumers = new ArrayList<IBeaconConsumer>();
    private final List<Region> rangedRegions = new ArrayList<Region>();
    private RangeNotifier rangeNotifier;
    private final Map<IBeacon, IBeaconData> beaconData = new HashMap<IBeacon, IBeaconData>();

    protected IBeaconManager(Context context) {
        this.context = context;
    }

    /** One manager per application; a new application context (a new test) gets a new one. */
    public static synchronized IBeaconManager getInstanceForApplication(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new IBeaconManager(app);
        }
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void bind(IBeaconConsumer consumer) {
        synchronized (consumers) {
            if (consumers.contains(consumer)) {
                return;
            }
            consumers.add(consumer);
        }
        consumer.onIBeaconServiceConnect();
    }

    public void unBind(IBeaconConsumer consumer) {
        synchronized (consumers) {
            consumers.remove(consumer);
        }
    }

    public boolean isBound(IBeaconConsumer consumer) {
        synchronized (consumers) {
            return consumers.contains(consumer);
        }
    }

    public boolean isAnyConsumerBound() {
        synchronized (consumers) {
            return !consumers.isEmpty();
        }
    }

    public void setRangeNotifier(RangeNotifier notifier) {
        this.rangeNotifier = notifier;
    }

    public RangeNotifier getRangeNotifier() {
        return rangeNotifier;
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        synchronized (rangedRegions) {
            rangedRegions.remove(region);
            rangedRegions.add(region);
        }
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        synchronized (rangedRegions) {
            rangedRegions.remove(region);
        }
    }

    public Collection<Region> getRangedRegions() {
        synchronized (rangedRegions) {
            return new ArrayList<Region>(rangedRegions);
        }
    }

    /** One ranging pass over the beacons given; see the class comment. */
    public void reportBeacons(Collection<IBeacon> seen) {
        RangeNotifier notifier = rangeNotifier;
        if (notifier == null || !isAnyConsumerBound()) {
            return;
        }
        for (Region region : getRangedRegions()) {
            List<IBeacon> matching = new ArrayList<IBeacon>();
            for (IBeacon b : seen) {
                if (region.matchesIBeacon(b) && !matching.contains(b)) {
                    matching.add(b);
                }
            }
            notifier.didRangeBeaconsInRegion(matching, region);
        }
    }

    public void reportBeacons(IBeacon... seen) {
        reportBeacons(Arrays.asList(seen));
    }

    /** Stores the data IBeacon.requestData() hands out for this beacon (uuid, major, minor). */
    public void putBeaconData(IBeacon iBeacon, IBeaconData data) {
        synchronized (beaconData) {
            beaconData.put(iBeacon, data);
        }
    }

    static IBeaconData lookupBeaconData(IBeacon iBeacon) {
        IBeaconManager manager;
        synchronized (IBeaconManager.class) {
            manager = instance;
        }
        if (manager == null) {
            return null;
        }
        synchronized (manager.beaconData) {
            return manager.beaconData.get(iBeacon);
        }
    }
}
