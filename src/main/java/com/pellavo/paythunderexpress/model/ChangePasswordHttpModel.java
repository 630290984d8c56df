package com.pellavo.paythunderexpress.model;

/**
 * Reply to a password change: only the status code and message of ResponseData.
 */
public class ChangePasswordHttpModel extends ResponseData {
    public ChangePasswordHttpModel(int code, int sub_code, String msg) {
        super(code, sub_code, msg);
    }
}
