/*
 * Describes one taxi journey: request, pickup and arrival date strings, origin and destination as
 * Google Maps LatLng points, a numeric service id, the origin and destination via strings, and the
 * assigned TaxiModel. The fields have package access, so other classes in this package can read
 * them without the getters. The empty constructor leaves every reference null and idService at -1.
 */
package com.pellavo.paythunderexpress.model;

import com.google.android.gms.maps.model.LatLng;

public class TaxiService {
    // fecha de solicitud
    String f_solicitud;
    // fecha de recogida
    String f_recogida;
    // fecha de destino
    String f_destino;

    // posicion de origen
    LatLng origen;
    // posicion de destino
    LatLng destino;

    /**
     * Set to -1 by the empty constructor, so -1 is what an unfilled service reports.
     */
    long idService;
    String via_origen;
    String via_destino;
    /**
     * Holds the same TaxiModel object it was given, so later changes made through that object's
     * setters show up here.
     */
    TaxiModel taxi;

    /**
     * Stores every argument as given, with no null or ordering checks between the dates.
     */
    public TaxiService(String f_solicitud, String f_recogida, String f_destino, LatLng origen, LatLng destino, long idService, String via_origen, String via_destino, TaxiModel taxi) {
        this.f_solicitud = f_solicitud;
        this.f_recogida = f_recogida;
        this.f_destino = f_destino;
        this.origen = origen;
        this.destino = destino;
        this.idService = idService;
        this.via_origen = via_origen;
        this.via_destino = via_destino;
        this.taxi = taxi;
    }

    /**
     * Every reference starts null, so getOrigen() or getTaxi() must be checked before use on an
     * object built this way.
     */
    public TaxiService() {
        this.f_solicitud = null;
        this.f_recogida = null;
        this.f_destino = null;
        this.origen = null;
        this.destino = null;
        this.idService = -1;
        this.via_origen = null;
        this.via_destino = null;
        this.taxi = null;
    }

    public String getF_solicitud() {
        return f_solicitud;
    }

    public void setF_solicitud(String f_solicitud) {
        this.f_solicitud = f_solicitud;
    }

    public String getF_recogida() {
        return f_recogida;
    }

    public void setF_recogida(String f_recogida) {
        this.f_recogida = f_recogida;
    }

    public String getF_destino() {
        return f_destino;
    }

    public void setF_destino(String f_destino) {
        this.f_destino = f_destino;
    }

    public LatLng getOrigen() {
        return origen;
    }

    public void setOrigen(LatLng origen) {
        this.origen = origen;
    }

    public LatLng getDestino() {
        return destino;
    }

    public void setDestino(LatLng destino) {
        this.destino = destino;
    }

    public long getIdService() {
        return idService;
    }

    public void setIdService(long idService) {
        this.idService = idService;
    }

    public String getVia_origen() {
        return via_origen;
    }

    public void setVia_origen(String via_origen) {
        this.via_origen = via_origen;
    }

    public String getVia_destino() {
        return via_destino;
    }

    public void setVia_destino(String via_destino) {
        this.via_destino = via_destino;
    }

    public TaxiModel getTaxi() {
        return taxi;
    }

    public void setTaxi(TaxiModel taxi) {
        this.taxi = taxi;
    }
}
