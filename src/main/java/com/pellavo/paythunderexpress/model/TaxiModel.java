/*
 * Holds one taxi's position, distance, identification, vehicle, contact and service attributes as
 * a plain mutable object. There are three constructors. The no-argument one sets every numeric
 * field to -1, every String to null and pagoTPV to false. The ten-argument one fills the core
 * fields and gives the rest those same defaults, and the full one copies every argument as given.
 * Accessors read and write the fields directly, with no validation or derived values.
 */
package com.pellavo.paythunderexpress.model;

public class TaxiModel {

    /**
     * Stays -1 when built by the no-argument constructor; no unit is fixed here, and the getter
     * returns exactly what was stored.
     */
    private double distancia;
    private int idtaxi;
    private double lat;
    private double lng;
    private String licencia;
    private String matricula;
    private String conductor;

    private String marca;
    private String modelo;

    private String tlf;

    /**
     * Kept as a String, so no parsing or range check happens in this class.
     */
    private String rating;
    private String imgPerfil;
    /**
     * False unless the full constructor or setPagoTPV sets it.
     */
    private boolean pagoTPV;
    private int numPlazasMax;
    /**
     * Stored as int rather than boolean, so besides any flag value it can also carry the -1 the
     * shorter constructors assign.
     */
    private int admitePerros;
    private int adaptadoMinusvalidos;
    private int tipoServicioTaxi;

    /**
     * Numeric fields get -1, Strings null and pagoTPV false, so a caller can tell a field was
     * never filled, e.g. getIdtaxi() returns -1.
     */
    public TaxiModel() {
        distancia = -1;
        idtaxi = -1;
        lat = -1;
        lng = -1;
        licencia = null;
        matricula = null;
        conductor = null;
        marca = null;
        modelo = null;
        tlf = null;
        rating = null;
        imgPerfil = null;
        pagoTPV = false;
        numPlazasMax = -1;
        admitePerros = -1;
        adaptadoMinusvalidos = -1;
        tipoServicioTaxi = -1;
    }

    /**
     * Only the first ten fields come from the caller. Rating, image, payment flag, seats, dogs,
     * accessibility and service type get the same defaults as the no-argument constructor, so
     * getNumPlazasMax() returns -1 until it is set.
     */
    public TaxiModel(double distancia, int idtaxi, double lat, double lng, String licencia, String matricula, String conductor, String marca, String modelo, String tlf) {
        this.distancia = distancia;
        this.idtaxi = idtaxi;
        this.lat = lat;
        this.lng = lng;
        this.licencia = licencia;
        this.matricula = matricula;
        this.conductor = conductor;
        this.marca = marca;
        this.modelo = modelo;
        this.tlf = tlf;
        this.rating = null;
        this.imgPerfil = null;
        this.pagoTPV = false;
        this.numPlazasMax = -1;
        this.admitePerros = -1;
        this.adaptadoMinusvalidos = -1;
        this.tipoServicioTaxi = -1;
    }

    /**
     * Copies every argument as given, with no checks; String and reference arguments are stored as
     * the same objects.
     */
    public TaxiModel(double distancia, int idtaxi, double lat, double lng, String licencia, String matricula, String conductor, String marca, String modelo, String tlf, String rating, String imgPerfil, boolean pagoTPV, int numPlazasMax, int admitePerros, int adaptadoMinusvalidos, int tipoServicioTaxi) {
        this.distancia = distancia;
        this.idtaxi = idtaxi;
        this.lat = lat;
        this.lng = lng;
        this.licencia = licencia;
        this.matricula = matricula;
        this.conductor = conductor;
        this.marca = marca;
        this.modelo = modelo;
        this.tlf = tlf;
        this.rating = rating;
        this.imgPerfil = imgPerfil;
        this.pagoTPV = pagoTPV;
        this.numPlazasMax = numPlazasMax;
        this.admitePerros = admitePerros;
        this.adaptadoMinusvalidos = adaptadoMinusvalidos;
        this.tipoServicioTaxi = tipoServicioTaxi;
    }

    public double getDistancia() {
        return distancia;
    }

    public void setDistancia(double distancia) {
        this.distancia = distancia;
    }

    public int getIdtaxi() {
        return idtaxi;
    }

    public void setIdtaxi(int idtaxi) {
        this.idtaxi = idtaxi;
    }

    public double getLat() {
        return lat;
    }

    /**
     * Stores any double with no range check, so a value such as 200 is accepted.
     */
    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getLicencia() {
        return licencia;
    }

    public void setLicencia(String licencia) {
        this.licencia = licencia;
    }

    public String getMatricula() {
        return matricula;
    }

    public void setMatricula(String matricula) {
        this.matricula = matricula;
    }

    public String getConductor() {
        return conductor;
    }

    public void setConductor(String conductor) {
        this.conductor = conductor;
    }

    public String getTlf() {
        return tlf;
    }

    public void setTlf(String tlf) { this.tlf = tlf; }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getImgPerfil() {
        return imgPerfil;
    }

    public void setImgPerfil(String imgPerfil) {
        this.imgPerfil = imgPerfil;
    }

    public boolean isPagoTPV() {
        return pagoTPV;
    }

    public void setPagoTPV(boolean pagoTPV) {
        this.pagoTPV = pagoTPV;
    }

    public int getNumPlazasMax() {
        return numPlazasMax;
    }

    public void setNumPlazasMax(int numPlazasMax) {
        this.numPlazasMax = numPlazasMax;
    }

    public int getAdmitePerros() {
        return admitePerros;
    }

    public void setAdmitePerros(int admitePerros) {
        this.admitePerros = admitePerros;
    }

    public int getAdaptadoMinusvalidos() {
        return adaptadoMinusvalidos;
    }

    public void setAdaptadoMinusvalidos(int adaptadoMinusvalidos) {
        this.adaptadoMinusvalidos = adaptadoMinusvalidos;
    }

    public int getTipoServicioTaxi() {
        return tipoServicioTaxi;
    }

    public void setTipoServicioTaxi(int tipoServicioTaxi) {
        this.tipoServicioTaxi = tipoServicioTaxi;
    }

    public String getMarca() {
        return marca;
    }

    public void setMarca(String marca) {
        this.marca = marca;
    }

    public String getModelo() {
        return modelo;
    }

    public void setModelo(String modelo) {
        this.modelo = modelo;
    }
}
