/*
 * Same callbacks for the platform FingerprintManager API, whose CryptoObject type differs from the
 * compat one.
 */
package com.pellavo.paythunderexpress.interfaces;

import android.hardware.fingerprint.FingerprintManager;

public interface FingerprintListener {
    public void onAuthResult(boolean result, FingerprintManager.CryptoObject object);
    public void onStatusChanged2(String statusText,boolean error);
}
