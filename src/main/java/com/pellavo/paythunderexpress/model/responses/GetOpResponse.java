package com.pellavo.paythunderexpress.model.responses;

/**
 * Answer to an operation lookup: the operation data op, encrypted with the session key.
 */
public class GetOpResponse extends BaseResponse {
    private String op;

    public String getOp() {
        return op;
    }
}
