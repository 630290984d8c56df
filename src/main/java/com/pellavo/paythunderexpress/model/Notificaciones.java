package com.pellavo.paythunderexpress.model;

/**
 * A purchase notification as kept in the local notifications table: price, date, card number,
 * authorisation code, product name, order, time, merchant and remarks. id is the row id.
 */
public class Notificaciones {
    private long id;
    private String precio;
    private String fecha;
    private String numTarjeta;
    private String codigoAu;
    private String nombreproduc;
    private String pedido;
    private String hora;
    private String comercio;
    private String observaciones;

    public Notificaciones(long id, String precio, String fecha, String numTarjeta, String codigoAu, String nombreproduc, String pedido, String hora, String comercio, String observaciones) {
        this.id = id;
        this.precio = precio;
        this.fecha = fecha;
        this.numTarjeta = numTarjeta;
        this.codigoAu = codigoAu;
        this.nombreproduc = nombreproduc;
        this.pedido = pedido;
        this.hora = hora;
        this.comercio = comercio;
        this.observaciones = observaciones;
    }

    public String getPrecio() {
        return precio;
    }

    public String getFecha() {
        return fecha;
    }

    public String getNumTarjeta() {
        return numTarjeta;
    }

    public String getCodigoAu() {
        return codigoAu;
    }

    public String getNombreproduc() {
        return nombreproduc;
    }

    public String getPedido() {
        return pedido;
    }

    public String getHora() {
        return hora;
    }

    public String getComercio() {
        return comercio;
    }

    public String getObservaciones() {
        return observaciones;
    }
}
