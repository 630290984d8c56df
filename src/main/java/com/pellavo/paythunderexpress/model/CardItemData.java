/*
 * Holds alias, img and idTarjeta, all fixed at construction. The class has no setters, so changing
 * a value outside this package means creating a new instance.
 */
package com.pellavo.paythunderexpress.model;

public class CardItemData {
    String alias;
    String img;
    String idTarjeta;

    public CardItemData(String alias, String img, String idTarjeta) {
        this.alias = alias;
        this.img = img;
        this.idTarjeta = idTarjeta;
    }

    public String getAlias() {
        return alias;
    }

    public String getImg() {
        return img;
    }

    public String getIdTarjeta() {
        return idTarjeta;
    }
}
