package com.pellavo.paythunderexpress.model;

/**
 * A payment receipt as kept in the local ticket_cliente table: card, amount, date, merchant,
 * status ("3" paid, "1" or "2" cancelled), currency, position and remarks. id is the row id.
 */
public class Ticket {
    private long id;
    private String tarjeta;
    private String importe;
    private String fecha;
    private String comercio;
    private String status;
    private String divisa;
    private double latitud;
    private double longitud;
    private String observaciones;

    public Ticket(long id, String tarjeta, String importe, String fecha, String comercio, String status, String divisa, double latitud, double longitud, String observaciones) {
        this(tarjeta, importe, fecha, comercio, status, divisa, latitud, longitud, observaciones);
        this.id = id;
    }

    public Ticket(String tarjeta, String importe, String fecha, String comercio, String status, String divisa, double latitud, double longitud, String observaciones) {
        this.tarjeta = tarjeta;
        this.importe = importe;
        this.fecha = fecha;
        this.comercio = comercio;
        this.status = status;
        this.divisa = divisa;
        this.latitud = latitud;
        this.longitud = longitud;
        this.observaciones = observaciones;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTarjeta() {
        return tarjeta;
    }

    public void setTarjeta(String tarjeta) {
        this.tarjeta = tarjeta;
    }

    public String getImporte() {
        return importe;
    }

    public String getFecha() {
        return fecha;
    }

    public String getComercio() {
        return comercio;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDivisa() {
        return divisa;
    }

    public double getLatitud() {
        return latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public String getObservaciones() {
        return observaciones;
    }
}
