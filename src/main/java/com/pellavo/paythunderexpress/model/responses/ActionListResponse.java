/*
 * Adds to BaseResponse a single acciones string, null until set, kept as raw text without parsing.
 */
package com.pellavo.paythunderexpress.model.responses;

/**
 * Lista de acciones
 * @see BaseResponse
 */
public class ActionListResponse extends BaseResponse {
    private String acciones = null;

    public String getAcciones() {
        return acciones;
    }

    public void setAcciones(String acciones) {
        this.acciones = acciones;
    }
}
