/*
 * Describes one offer as plain data: identity, a name, links to a page and to a full and a small
 * image, price, expiry and stock values kept as strings, a position, merchant details, a rating,
 * image dimensions and a nested list of offers. Two constructors fill almost every field, while
 * fav, gift and modal are set only through their setters and start at 0. No field is checked or
 * converted, so callers must parse the string values themselves.
 */
package com.pellavo.paythunderexpress.model;

import java.util.ArrayList;

public class Offer {

    /**
     * Five int codes numbered 0 to 4. The type field starts at -1, which none of them uses.
     */
    public static final int GRATIS = 0;
    public static final int DESCUENTO = 1;
    public static final int PRECIO = 2;
    public static final int OFERTA = 3;
    public static final int ESPECIALES = 4;

    /**
     * Both constructors overwrite these initial values, so -1 and null survive only where the
     * caller passes them.
     */
    private long ido = -1;
    private String nombre = null;
    private String url = null;
    private String imgurl = null;
    private String imgMinUrl = null;
    /**
     * has_payment, price, oldprice, t_expiration and num_availables are strings, not numbers or
     * booleans. Nothing here parses them, so an empty or malformed value passes through unchanged.
     */
    private String has_payment = null;
    private String price = null;
    private String oldprice = null;
    private String t_expiration = null;
    private String num_availables = null;
    /**
     * Both constructors assign lat and lng from their arguments. There is no unset marker for
     * them, unlike the -1 used for ido and type.
     */
    private double lat;
    private double lng;
    private String mname = null;

    private String label = null;
    private int type = -1;
    private double valoracion = -1;
    private String address = null;
    /**
     * numOfferCom keeps its initial 0 when the second constructor is used, because only the first
     * one takes it as a parameter.
     */
    private int numOfferCom = 0;
    private String codComercio = null;


    /**
     * Image dimensions start at -1. Both constructors take them as the last two ints before
     * ofertasCom, width first.
     */
    private int imgWidth = -1;
    private int imgHeight = -1;

    /**
     * fav, gift and modal are ints that no constructor sets; they stay 0 until their setters are
     * called.
     */
    private int fav = 0;
    private int gift = 0;

    private int modal = 0;

    public int getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    /**
     * Nested offers of the same type, in a package-private field. The constructors and setter
     * store the given list reference without copying it, so changes made by the caller or through
     * getOfertasCom show up in both places.
     */
    ArrayList<Offer> ofertasCom = null;



    /**
     * Full constructor that assigns every field except fav, gift and modal. The argument order
     * puts numOfferCom between address and codComercio, and imgWidth before imgHeight, so callers
     * passing positional ints must keep that order.
     */
    public Offer(long ido, String nombre, String url, String imgurl, String imgMinUrl, String has_payment, String price, String oldprice, String t_expiration, String num_availables, double lat, double lng, String mname, String label, int type, double valoracion, String address, int numOfferCom, String codComercio, int imgWidth, int imgHeight, ArrayList<Offer> ofertasCom) {
        this.ido = ido;
        this.nombre = nombre;
        this.url = url;
        this.imgurl = imgurl;
        this.imgMinUrl = imgMinUrl;
        this.has_payment = has_payment;
        this.price = price;
        this.oldprice = oldprice;
        this.t_expiration = t_expiration;
        this.num_availables = num_availables;
        this.lat = lat;
        this.lng = lng;
        this.mname = mname;
        this.label = label;
        this.type = type;
        this.valoracion = valoracion;
        this.address = address;
        this.numOfferCom = numOfferCom;
        this.codComercio = codComercio;
        this.ofertasCom = ofertasCom;

        this.imgHeight = imgHeight;
        this.imgWidth = imgWidth;
    }


    /**
     * Same as the first constructor but without numOfferCom, which therefore stays 0. Both
     * constructors have many adjacent String and int parameters, so swapped arguments compile
     * without error.
     */
    public Offer(long ido, String nombre, String url, String imgurl, String imgMinUrl, String has_payment, String price, String oldprice,  String t_expiration, String num_availables, double lat, double lng, String mname, String label, int type, double valoracion, String address, String codComercio, int imgWidth, int imgHeight,  ArrayList<Offer> ofertasCom) {
        this.ido = ido;
        this.nombre = nombre;
        this.url = url;
        this.imgurl = imgurl;
        this.imgMinUrl = imgMinUrl;
        this.has_payment = has_payment;
        this.price = price;
        this.oldprice = oldprice;
        this.t_expiration = t_expiration;
        this.num_availables = num_availables;
        this.lat = lat;
        this.lng = lng;
        this.mname = mname;
        this.label = label;
        this.type = type;
        this.valoracion = valoracion;
        this.address = address;
        this.codComercio = codComercio;
        this.ofertasCom = ofertasCom;
        this.imgHeight = imgHeight;
        this.imgWidth = imgWidth;
    }

    public long getIdo() {
        return ido;
    }

    public void setIdo(long ido) {
        this.ido = ido;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImgurl() {
        return imgurl;
    }

    public void setImgurl(String imgurl) {
        this.imgurl = imgurl;
    }

    public String getHas_payment() {
        return has_payment;
    }

    public void setHas_payment(String has_payment) {
        this.has_payment = has_payment;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getT_expiration() {
        return t_expiration;
    }

    public void setT_expiration(String t_expiration) {
        this.t_expiration = t_expiration;
    }

    public String getNum_availables() {
        return num_availables;
    }

    public void setNum_availables(String num_availables) {
        this.num_availables = num_availables;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getMname() {
        return mname;
    }

    public void setMname(String mname) {
        this.mname = mname;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public double getValoracion() {
        return valoracion;
    }

    public void setValoracion(double valoracion) {
        this.valoracion = valoracion;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getNumOfferCom() {
        return numOfferCom;
    }

    public void setNumOfferCom(int numOfferCom) {
        this.numOfferCom = numOfferCom;
    }

    public String getCodComercio() {
        return codComercio;
    }

    public void setCodComercio(String codComercio) {
        this.codComercio = codComercio;
    }

    public String getImgMinUrl() {
        return imgMinUrl;
    }

    public void setImgMinUrl(String imgMinUrl) {
        this.imgMinUrl = imgMinUrl;
    }

    /**
     * Returns the stored list itself, or null if none was given.
     */
    public ArrayList<Offer> getOfertasCom() {
        return ofertasCom;
    }

    public void setOfertasCom(ArrayList<Offer> ofertasCom) {
        this.ofertasCom = ofertasCom;
    }

    public String getOldprice() {
        return oldprice;
    }

    public void setOldprice(String oldprice) {
        this.oldprice = oldprice;
    }

    public int getFav() {
        return fav;
    }

    public void setFav(int fav) {
        this.fav = fav;
    }

    public int getGift() {
        return gift;
    }

    public void setGift(int gift) {
        this.gift = gift;
    }

    public int getModal() {
        return modal;
    }

    public void setModal(int modal) {
        this.modal = modal;
    }
}
