/*
 * Receives an offer request's outcome for one beacon: the parsed response, or status, error code
 * and message.
 */
package com.pellavo.mobile.sdk.callback;

import com.pellavo.mobile.sdk.model.BeaconResponse;
import com.pellavo.mobile.sdk.wul4ibeacon.Beacon;

public interface OfferCallback {
	public void onSuccess(BeaconResponse response, Beacon beacon);
	public void onError(int connectionStatus, int responseErrorCode, String message, Beacon beacon);
}
