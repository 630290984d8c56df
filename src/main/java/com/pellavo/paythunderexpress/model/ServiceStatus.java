/*
 * Holds the state of one service request: its id, an int status, and strings and coordinates about
 * the taxista, including a position and the timestamp of that position. The status is stored as a
 * plain int, and nothing checks it against the constants declared here. The class declares no
 * constructor, so every field starts at Java's default until its setter is called.
 */
package com.pellavo.paythunderexpress.model;

public class ServiceStatus {

    /**
     * The status codes fall in bands: 0, then 10 and 11, 20 to 23, 50, 60, 99 and 999. They are
     * not consecutive, so they cannot serve as indexes into an array sized by their count.
     */
    public static final int SERVICIO_ESTADO_DESCONOCIDO = 0;
    public static final int SERVICIO_ESTADO_SOLICITADO_POR_CLIENTE = 10;
    public static final int SERVICIO_ESTADO_CANCELADO_POR_CLIENTE = 11;
    public static final int SERVICIO_ESTADO_CANCELADO = 99;
    public static final int SERVICIO_ESTADO_ACEPTADO_TAXISTA = 20;
    public static final int SERVICIO_ESTADO_RECHAZADO_TAXISTA = 21;
    public static final int SERVICIO_ESTADO_TAXISTA_NO_RESPONDE = 22;
    public static final int SERVICIO_ESTADO_TAXISTA_RECHAZADO_ANTES_CARGA = 23;
    public static final int SERVICIO_ESTADO_EN_PROGRESO = 50;
    public static final int SERVICIO_ESTADO_FINALIZADO = 60;
    public static final int SERVICIO_ESTADO_INCIDENCIA = 999;

    private int idServicio;
    /**
     * An int field defaults to 0, which equals SERVICIO_ESTADO_DESCONOCIDO, so a fresh object
     * reads as that status until setServicioStatus is called.
     */
    private int servicioStatus;
    private String nombreTaxista;
    private String movilTaxista;
    private String matriculaTaxista;
    private String cocheTaxista;
    private String licenciaTaxista;
    private String imgTaxista;

    /**
     * These are boxed Doubles, so the coordinates are null until set. Unboxing them into a double
     * before they are set throws NullPointerException.
     */
    private Double latitudTaxista;
    private Double longitudTaxista;
    /**
     * The position timestamp is kept as an unparsed String.
     */
    private String fechaPosicionTaxista;


    public int getIdServicio() {
        return idServicio;
    }

    public void setIdServicio(int idServicio) {
        this.idServicio = idServicio;
    }

    public int getServicioStatus() {
        return servicioStatus;
    }

    public void setServicioStatus(int servicioStatus) {
        this.servicioStatus = servicioStatus;
    }

    public String getNombreTaxista() {
        return nombreTaxista;
    }

    public void setNombreTaxista(String nombreTaxista) {
        this.nombreTaxista = nombreTaxista;
    }

    public String getMatriculaTaxista() {
        return matriculaTaxista;
    }

    public void setMatriculaTaxista(String matriculaTaxista) {
        this.matriculaTaxista = matriculaTaxista;
    }

    public String getCocheTaxista() {
        return cocheTaxista;
    }

    public void setCocheTaxista(String cocheTaxista) {
        this.cocheTaxista = cocheTaxista;
    }

    public String getMovilTaxista() {
        return movilTaxista;
    }

    public void setMovilTaxista(String movilTaxista) {
        this.movilTaxista = movilTaxista;
    }

    public String getImgTaxista() {
        return imgTaxista;
    }

    public void setImgTaxista(String imgTaxista) {
        this.imgTaxista = imgTaxista;
    }

    public Double getLatitudTaxista() {
        return latitudTaxista;
    }

    public void setLatitudTaxista(Double latitudTaxista) {
        this.latitudTaxista = latitudTaxista;
    }

    public Double getLongitudTaxista() {
        return longitudTaxista;
    }

    public void setLongitudTaxista(Double longitudTaxista) {
        this.longitudTaxista = longitudTaxista;
    }

    public String getFechaPosicionTaxista() {
        return fechaPosicionTaxista;
    }

    public void setFechaPosicionTaxista(String fechaPosicionTaxista) {
        this.fechaPosicionTaxista = fechaPosicionTaxista;
    }

    public String getLicenciaTaxista() {
        return licenciaTaxista;
    }

    public void setLicenciaTaxista(String licenciaTaxista) {
        this.licenciaTaxista = licenciaTaxista;
    }


}
