/*
 * Extends SimpleResponse with a CardModel tarjeta and passes the result, error code and
 * description up to the parent; CardModel resolves from this package because it is not imported.
 */
package com.pellavo.paythunderexpress.model.responses;

public class TransferFundsResponse extends SimpleResponse{

    CardModel tarjeta;

    public TransferFundsResponse(String result, int errorCode, String errorDescription, CardModel tarjeta) {
            super (result, errorCode, errorDescription);

        this.tarjeta = tarjeta;

    }

    public CardModel getTarjeta() {
        return tarjeta;
    }

    public void setTarjeta(CardModel tarjeta) {
        this.tarjeta = tarjeta;
    }
}
