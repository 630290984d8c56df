/*
 * Holds one loyalty-card entry: a numeric id, type and subtype, a name, a logo string, a url_alta
 * string, four flags and an empresa string. It implements Serializable, so every field is part of
 * its serialized form. The fields are package-private, so classes in the same package can read and
 * write them directly without going through the accessors.
 */
package com.pellavo.paythunderexpress.model;

import java.io.Serializable;

public class LoyaltyCards implements Serializable {

    int id;
    int type;
    int subtype;
    String name;
    String logo;
    String url_alta;

    /**
     * Four independent flags. The full constructor sets each one from its argument, and the
     * no-argument constructor sets all of them to false.
     */
    boolean allowDelete, addByQR, addByText, addByMIFARE;

    /**
     * Neither constructor sets empresa, so it stays null until setEmpresa is called.
     */
    String empresa;


    public LoyaltyCards(int id, int type, int subtype, String name, String logo, String url_alta, boolean allowDelete, boolean addByQR, boolean addByText, boolean addByMIFARE) {
        this.id=id;
        this.type=type;
        this.subtype=subtype;
        this.name=name;
        this.logo=logo;
        this.url_alta=url_alta;
        this.allowDelete=allowDelete;
        this.addByQR=addByQR;
        this.addByText=addByText;
        this.addByMIFARE=addByMIFARE;
    }

    /**
     * Builds a blank entry with every int at -1, every string null and every flag false; callers
     * then fill it through the setters.
     */
    public LoyaltyCards() {
        id=-1;
        type=-1;
        subtype=-1;
        name=null;
        logo=null;
        url_alta=null;
        allowDelete=false;
        addByQR=false;
        addByText=false;
        addByMIFARE=false;
    }



    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSubtype() {
        return subtype;
    }

    public void setSubtype(int subtype) {
        this.subtype = subtype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUrl_alta() {
        return url_alta;
    }

    public void setUrl_alta(String url_alta) {
        this.url_alta = url_alta;
    }

    public boolean isAllowDelete() {
        return allowDelete;
    }

    public void setAllowDelete(boolean allowDelete) {
        this.allowDelete = allowDelete;
    }

    public boolean isAddByQR() {
        return addByQR;
    }

    public void setAddByQR(boolean addByQR) {
        this.addByQR = addByQR;
    }

    public boolean isAddByText() {
        return addByText;
    }

    public void setAddByText(boolean addByText) {
        this.addByText = addByText;
    }

    public boolean isAddByMIFARE() {
        return addByMIFARE;
    }

    public void setAddByMIFARE(boolean addByMIFARE) {
        this.addByMIFARE = addByMIFARE;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }
}
