/*
 * Adds the offer record parsed from a successful reply to the status, error code and message.
 */
package com.pellavo.mobile.sdk.model;

import com.pellavo.mobile.sdk.wul4ibeacon.BeaconRecord;

public class BeaconResponse extends ApiResponse {
	private BeaconRecord offer = null;

	public BeaconRecord getOffer() {
		return offer;
	}

	public void setOffer(BeaconRecord offer) {
		this.offer = offer;
	}
}
