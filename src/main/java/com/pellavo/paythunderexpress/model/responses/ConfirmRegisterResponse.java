package com.pellavo.paythunderexpress.model.responses;

/**
 * Answer to a registration confirmation: the terminal id t given to this device.
 */
public class ConfirmRegisterResponse extends BaseResponse {
    private String t;

    public String getT() {
        return t;
    }
}
