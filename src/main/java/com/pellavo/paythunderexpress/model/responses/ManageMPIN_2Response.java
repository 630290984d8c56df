package com.pellavo.paythunderexpress.model.responses;

/**
 * Answer to the second mPIN step: the pin key pk.
 */
public class ManageMPIN_2Response extends BaseResponse {
    private String pk;

    public String getPk() {
        return pk;
    }
}
