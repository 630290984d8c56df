/*
 * Response type that adds nothing to ResponseData and passes its three values straight through.
 */
package com.pellavo.paythunderexpress.model;

public class RespHttpNewCard extends ResponseData {
    public RespHttpNewCard(int code, int sub_code, String message) {
        super(code, sub_code, message);
    }
}
