/*
 * Extends ResponseData with listaTarjetas, a single string that defaults to null and is kept
 * exactly as passed to the constructor. Nothing here turns it into card objects.
 */
package com.pellavo.paythunderexpress.model;

public class DevolverTarjetasHttpModel extends ResponseData{

    private String listaTarjetas= null;

    public DevolverTarjetasHttpModel(int code, int subCode, String message, String listaTarjetas) {
        super(code, subCode, message);
        this.listaTarjetas = listaTarjetas;
    }

    public String getListaTarjetas() {
        return listaTarjetas;
    }

    public void setListaTarjetas(String listaTarjetas) {
        this.listaTarjetas = listaTarjetas;
    }
}
