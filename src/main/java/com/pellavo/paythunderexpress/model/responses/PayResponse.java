package com.pellavo.paythunderexpress.model.responses;

/**
 * Answer to a payment: the URL of the web payment page, when the payment needs one.
 */
public class PayResponse extends BaseResponse {
    private String url;

    public String getUrl() {
        return url;
    }
}
