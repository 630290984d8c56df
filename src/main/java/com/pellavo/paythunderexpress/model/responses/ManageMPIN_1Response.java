package com.pellavo.paythunderexpress.model.responses;

/**
 * Response object for ManageMPIN_1 service
 */
public class ManageMPIN_1Response extends BaseResponse {

    /**
    Cadena en Base64 que corresponde al MPIN.ID del cliente.
    **/
    private String requestID;

    /**
     * Cadena en Base64 que corresponde al El MobileOTP.
     */
    private String regCode;


    /**
     * Both values are kept as the Base64 strings received; nothing here decodes them.
     */
    public ManageMPIN_1Response(String requestID, String regCode) {
        this.requestID = requestID;
        this.regCode = regCode;
    }

    // GETTERS/SETTERS METHODS

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public String getRegCode() {
        return regCode;
    }

    public void setRegCode(String regCode) {
        this.regCode = regCode;
    }
}
