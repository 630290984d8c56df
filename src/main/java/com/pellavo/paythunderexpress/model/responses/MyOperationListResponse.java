/*
 * Holds the same result, error code and error description trio as SimpleResponse but declares
 * those fields itself instead of extending that class, and adds the operation list as a single
 * String.
 */
package com.pellavo.paythunderexpress.model.responses;

public class MyOperationListResponse {
    private String R;
    private int ec;
    private String ed;
    /**
     * Kept as text rather than as a list of OperationModel; nothing in this class parses it.
     */
    private String ops = null;


    public MyOperationListResponse(String result, int errorCode, String errorDescription, String ops) {
        this.R = result;
        this.ec = errorCode;
        this.ed = errorDescription;
        this.ops = ops;
    }

    public int getEc() {
        return ec;
    }

    public void setEc(int ec) {
        this.ec = ec;
    }

    public String getEd() {
        return ed;
    }

    public void setEd(String ed) {
        this.ed = ed;
    }

    public String getR() {
        return R;
    }

    public void setR(String result) {
        this.R = result;
    }

    public String getOps() {
        return ops;
    }

    public void setOps(String ops) {
        this.ops = ops;
    }
}
