package com.pellavo.paythunderexpress.model.responses;

/**
 * Answer to a fingerprint activation: the fingerprint value to keep, null when it failed.
 */
public class ActivateFingerprintResponse extends BaseResponse {
    private String fingerprint;

    public String getFingerprint() {
        return fingerprint;
    }
}
