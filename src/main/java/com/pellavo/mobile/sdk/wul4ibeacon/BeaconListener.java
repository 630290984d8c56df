/*
 * Callback that BeaconManager.dispatch calls once per ranged beacon reading.
 */
package com.pellavo.mobile.sdk.wul4ibeacon;

public interface BeaconListener {

	public void onBeaconEvent(BeaconEvent event);
}
