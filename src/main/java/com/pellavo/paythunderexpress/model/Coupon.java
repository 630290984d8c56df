package com.pellavo.paythunderexpress.model;

/**
 * A won coupon as kept in the local coupon_cliente table: merchant, title, image, URL,
 * description, expiry date, address, phone and code. id is the row id, -1 until stored.
 */
public class Coupon {
    private long id = -1;
    private String comercio;
    private String title;
    private String image;
    private String url;
    private String description;
    private String caducidad;
    private String address;
    private String telefono;
    private String codigo;

    public Coupon(long id, String comercio, String title, String image, String url, String description, String caducidad, String address, String telefono, String codigo) {
        this(comercio, title, image, url, description, caducidad, address, telefono, codigo);
        this.id = id;
    }

    public Coupon(String comercio, String title, String image, String url, String description, String caducidad, String address, String telefono, String codigo) {
        this.comercio = comercio;
        this.title = title;
        this.image = image;
        this.url = url;
        this.description = description;
        this.caducidad = caducidad;
        this.address = address;
        this.telefono = telefono;
        this.codigo = codigo;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getComercio() {
        return comercio;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }

    public String getCaducidad() {
        return caducidad;
    }

    public String getAddress() {
        return address;
    }

    public String getTelefono() {
        return telefono;
    }

    public String getCodigo() {
        return codigo;
    }
}
