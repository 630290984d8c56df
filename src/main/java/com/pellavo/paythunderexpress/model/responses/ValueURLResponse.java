package com.pellavo.paythunderexpress.model.responses;

/**
 * Answer of a card value URL: the value clave to show on the card.
 */
public class ValueURLResponse extends BaseResponse {
    private String clave;

    public String getClave() {
        return clave;
    }
}
