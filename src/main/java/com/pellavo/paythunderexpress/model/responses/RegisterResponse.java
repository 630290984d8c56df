package com.pellavo.paythunderexpress.model.responses;

/**
 * Answer to a pre-registration: the requestID to confirm it with.
 */
public class RegisterResponse extends BaseResponse {
    private String requestID;

    public String getRequestID() {
        return requestID;
    }
}
