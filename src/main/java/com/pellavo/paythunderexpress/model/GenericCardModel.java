/*
 * Serializable holder for one card. It combines idTarjeta, alias, pan, cadM and cadA, a mon code
 * with saldoMon and divisaMon strings, type and subtype codes, a CardInfo for each of the front
 * and back faces, and deletion and default flags. Serialization covers the whole object graph,
 * including both CardInfo objects and their CardParameter lists, so writing the object fails with
 * NotSerializableException if any part is not serializable. The full constructor sets all fourteen
 * values. The empty constructor sets the strings and faces to null, the ints to -1 and both flags
 * to false.
 */
package com.pellavo.paythunderexpress.model;

import java.io.Serializable;

public class GenericCardModel implements Serializable {

    private String idTarjeta;
    private String alias;
    private String pan;
    private String cadM;
    private String cadA;
    private int mon;
    private String saldoMon;
    private String divisaMon;
    private int type;
    private int subtype;
    /**
     * The front and back faces are separate CardInfo objects. Either can be null, since the empty
     * constructor leaves both null, so code that reads their img or cardData has to check first.
     */
    private CardInfo frontCard;
    private CardInfo backCard;
    /**
     * isDefault is set only through a constructor because it has no setter, and its getter is
     * named isDefault rather than isIsDefault.
     */
    private boolean allowDelete;
    private boolean isDefault;

    /**
     * Fourteen positional arguments in field order. The first five all share the String type, so
     * putting them in the wrong order still compiles.
     */
    public GenericCardModel(String idTarjeta, String alias, String pan, String cadM, String cadA, int mon, String saldoMon, String divisaMon, int type, int subtype, CardInfo frontCard, CardInfo backCard, boolean allowDelete, boolean isDefault) {
        this.idTarjeta = idTarjeta;
        this.alias = alias;
        this.pan = pan;
        this.cadM = cadM;
        this.cadA = cadA;
        this.mon = mon;
        this.saldoMon = saldoMon;
        this.divisaMon = divisaMon;
        this.type = type;
        this.subtype = subtype;
        this.frontCard = frontCard;
        this.backCard = backCard;
        this.allowDelete = allowDelete;
        this.isDefault = isDefault;
    }

    /**
     * -1 marks mon, type and subtype here, which keeps them distinct from a real 0.
     */
    public GenericCardModel() {
        this.idTarjeta = null;
        this.alias = null;
        this.pan = null;
        this.cadM = null;
        this.cadA = null;
        this.mon = -1;
        this.saldoMon = null;
        this.divisaMon = null;
        this.type = -1;
        this.subtype = -1;
        this.frontCard = null;
        this.backCard = null;
        this.allowDelete = false;
        this.isDefault = false;
    }

    public String getIdTarjeta() {
        return idTarjeta;
    }

    public void setIdTarjeta(String idTarjeta) {
        this.idTarjeta = idTarjeta;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getCadM() {
        return cadM;
    }

    public void setCadM(String cadM) {
        this.cadM = cadM;
    }

    public String getCadA() {
        return cadA;
    }

    public void setCadA(String cadA) {
        this.cadA = cadA;
    }

    public int getMon() {
        return mon;
    }

    public void setMon(int mon) {
        this.mon = mon;
    }

    public String getSaldoMon() {
        return saldoMon;
    }

    public void setSaldoMon(String saldoMon) {
        this.saldoMon = saldoMon;
    }

    public String getDivisaMon() {
        return divisaMon;
    }

    public void setDivisaMon(String divisaMon) {
        this.divisaMon = divisaMon;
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

    public CardInfo getFrontCard() {
        return frontCard;
    }

    public void setFrontCard(CardInfo frontCard) {
        this.frontCard = frontCard;
    }

    public CardInfo getBackCard() {
        return backCard;
    }

    public void setBackCard(CardInfo backCard) {
        this.backCard = backCard;
    }

    public boolean isAllowDelete() {
        return allowDelete;
    }

    public void setAllowDelete(boolean allowDelete) {
        this.allowDelete = allowDelete;
    }

    public boolean isDefault() {
        return isDefault;
    }

}
