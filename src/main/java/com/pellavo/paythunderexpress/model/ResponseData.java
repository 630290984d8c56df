package com.pellavo.paythunderexpress.model;

/**
 * Base of the older reply models: status code (0 when fine), sub code and status message.
 */
public class ResponseData {
    private int status_code;
    private int status_sub_code;
    private String status_msg;

    public ResponseData(int code, int sub_code, String msg) {
        this.status_code = code;
        this.status_sub_code = sub_code;
        this.status_msg = msg;
    }

    public int getStatus_code() {
        return status_code;
    }

    public String getStatus_msg() {
        return status_msg;
    }
}
