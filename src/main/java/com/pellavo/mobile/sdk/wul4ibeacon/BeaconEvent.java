/*
 * Carries one Beacon reading to listeners, with the dispatching BeaconManager as the event source.
 */
package com.pellavo.mobile.sdk.wul4ibeacon;

import java.util.EventObject;

public class BeaconEvent extends EventObject {

	private Beacon beacon;
	
	public BeaconEvent(Object source, Beacon beacon) {
		super(source);
		this.beacon = beacon;
	}

	public Beacon getBeacon() {
		return beacon;
	}
}
