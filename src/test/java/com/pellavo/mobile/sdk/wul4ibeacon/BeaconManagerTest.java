package com.pellavo.mobile.sdk.wul4ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Beacons ranged by the host reach the SDK's listeners as Beacon events. */
@RunWith(RobolectricTestRunner.class)
public class BeaconManagerTest {

    @Test
    public void rangedBeaconsAreDispatchedWhileBound() {
        final List<Beacon> seen = new ArrayList<Beacon>();
        BeaconManager manager = new BeaconManager(RuntimeEnvironment.getApplication());
        manager.addListener(new BeaconListener() {
            @Override
            public void onBeaconEvent(BeaconEvent event) {
                seen.add(event.getBeacon());
            }
        });
        manager.bind();
        IBeaconManager ranging = IBeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        ranging.reportBeacons(new IBeacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 111, 233,
                IBeacon.PROXIMITY_NEAR, 1.5, -70, -59));

        assertEquals(1, seen.size());
        assertEquals("e2c56db5-dffb-48d2-b060-d0f5a71096e0_111_233", seen.get(0).computeKey());
        assertEquals(-70, seen.get(0).getRssi());

        // The SDK's own manager (PellaVoService's) stays bound and keeps the ranging going, as the
        // library does while any consumer is bound: unbinding leaves only this one out.
        manager.unbind();
        assertFalse(ranging.isBound(manager));
    }
}
