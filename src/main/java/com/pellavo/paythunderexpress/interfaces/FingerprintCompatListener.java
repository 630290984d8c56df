/*
 * Receives support-library fingerprint results with their CryptoObject, plus status text flagged
 * as error or not.
 */
package com.pellavo.paythunderexpress.interfaces;

import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

public interface FingerprintCompatListener {
    public void onAuthResult(boolean result, FingerprintManagerCompat.CryptoObject object);
    public void onStatusChanged3(String statusText,boolean error);
}
