/*
 * Holds one action entry as six values that the constructor sets together, and each value can then
 * be read or replaced through its getter and setter. No method checks or transforms the values, so
 * null strings pass straight through and ida is a plain int with no reserved value.
 */
package com.pellavo.paythunderexpress.model;

public class Action {

    private int ida;

    private String texto;

    private String url;

    private String img;

    private String texto_es;

    private String texto_en;

    /**
     * Arguments are stored in the order given. Five of them are Strings, so a call with texto, url
     * and img out of order still compiles.
     */
    public Action(int ida, String texto, String url, String img, String texto_es, String texto_en) {
        this.ida = ida;
        this.texto = texto;
        this.url = url;
        this.img = img;
        this.texto_es = texto_es;
        this.texto_en = texto_en;
    }

    public int getIda() {
        return ida;
    }

    public void setIda(int ida) {
        this.ida = ida;
    }

    public String getTexto() {
        return texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getTexto_es() {
        return texto_es;
    }

    public void setTexto_es(String texto_es) {
        this.texto_es = texto_es;
    }

    public String getTexto_en() {
        return texto_en;
    }

    public void setTexto_en(String texto_en) {
        this.texto_en = texto_en;
    }
}
