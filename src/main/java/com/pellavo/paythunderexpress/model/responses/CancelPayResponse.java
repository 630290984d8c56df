/*
 * Holds a result string R, an integer error code ec and an error description ed; unlike most
 * responses here it does not extend BaseResponse, and it has only the three-argument constructor.
 */
package com.pellavo.paythunderexpress.model.responses;

public class CancelPayResponse {
    private String R;
    private int ec;
    private String ed;

    /**
     * Maps the descriptive parameters onto the short fields: result to R, errorCode to ec,
     * errorDescription to ed.
     */
    public CancelPayResponse(String result, int errorCode, String errorDescription) {
        this.R = result;
        this.ec = errorCode;
        this.ed = errorDescription;
    }

    public String getR() {
        return R;
    }

    public void setR(String result) {
        this.R = result;
    }

    public int getEc() {
        return ec;
    }

    public void setEc(int errorCode) {
        this.ec = errorCode;
    }

    public String getEd() {
        return ed;
    }

    public void setEd(String errorDescription) {
        this.ed = errorDescription;
    }
}
