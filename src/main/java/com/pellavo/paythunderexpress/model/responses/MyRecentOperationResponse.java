/*
 * Works like MyOperationListResponse but for one operation: it redeclares the result, error code
 * and description fields of SimpleResponse rather than inheriting them, and carries the operation
 * as a String in op.
 */
package com.pellavo.paythunderexpress.model.responses;

public class MyRecentOperationResponse {
    private String R;
    private int ec;
    private String ed;
    private String op = null;

    /**
     * The result, errorCode and errorDescription parameters land in R, ec and ed in that order.
     */
    public MyRecentOperationResponse(String result, int errorCode, String errorDescription, String op) {
        this.R = result;
        this.ec = errorCode;
        this.ed = errorDescription;
        this.op = op;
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

    public void setEc(int ec) {
        this.ec = ec;
    }

    public String getEd() {
        return ed;
    }

    public void setEd(String ed) {
        this.ed = ed;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }
}
