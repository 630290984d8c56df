/*
 * Adds to BaseResponse the tarjetas value as one raw string, null until set; any parsing into
 * cards happens elsewhere.
 */
package com.pellavo.paythunderexpress.model.responses;

/**
 * Lista de tarjetas
 * @see BaseResponse
 */
public class CardsListResponse extends BaseResponse {
    private String tarjetas = null;

    public String getTarjetas() {
        return tarjetas;
    }

    public void setTarjetas(String tarjetas) {
        this.tarjetas = tarjetas;
    }
}
