package com.pellavo.paythunderexpress.model;

/**
 * An NFC loyalty card template offered by the server: name, reference and image URL.
 */
public class CardNFC {
    private String nombre;
    private String ref;
    private String img;

    public String getNombre() {
        return nombre;
    }

    public String getRef() {
        return ref;
    }

    public String getImg() {
        return img;
    }
}
