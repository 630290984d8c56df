package com.pellavo.paythunderexpress.model.responses;

/**
 * Common part of the server's answers: result "OK"/"KO" in R, error code in ec (0 when fine),
 * error description in ed and the optional action or account value in a.
 */
public class BaseResponse {
    private String R;
    private int ec;
    private String ed;
    private String a;

    public String getR() {
        return R;
    }

    public int getEc() {
        return ec;
    }

    public String getEd() {
        return ed;
    }

    public String getA() {
        return a;
    }
}
