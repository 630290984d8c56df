/*
 * Carries one card's fields and implements Parcelable so Android can flatten it into a Parcel and
 * rebuild it. writeToParcel writes five strings, then the int mon, then two more strings.
 * readFromParcel, which the Parcel constructor and CREATOR use, reads them back in exactly that
 * order. Any field added, removed or reordered must change both methods together.
 */
package com.pellavo.paythunderexpress.model.responses;

import android.os.Parcel;
import android.os.Parcelable;

public class CardModel implements Parcelable {
    private String
            idTarjeta,
            alias,
            pan,
            cadM,
            cadA,
            saldoMon,
            divisaMon;

    /**
     * Parcelled between cadA and saldoMon, which is the one int slot in the sequence.
     */
    private int mon;

    public CardModel(String idTarjeta, String alias, String pan, String cadM, String cadA, int mon, String saldoMon, String divisaMon) {
        this.idTarjeta = idTarjeta;
        this.alias = alias;
        this.pan = pan;
        this.cadM = cadM;
        this.cadA = cadA;
        this.mon = mon;
        this.saldoMon = saldoMon;
        this.divisaMon = divisaMon;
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

    /**
     * Rebuilds the object by delegating to readFromParcel, so it depends on the stream being
     * written by writeToParcel.
     */
    public CardModel(Parcel in) {
        readFromParcel(in);
    }


    /**
     * Leaves every String null and mon at 0.
     */
    public CardModel() {
    }

    /**
     * Android's Parcelable machinery looks up a static field named CREATOR to rebuild instances;
     * newArray returns an array whose entries are all null.
     */
    public static Creator<CardModel> CREATOR = new Creator<CardModel>() {
        @Override
        public CardModel createFromParcel(Parcel source) {

            return new CardModel(source);
        }

        @Override
        public CardModel[] newArray(int size) {
            return new CardModel[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0, meaning the parcelled data holds no file descriptors.
        return 0;
    }

    /**
     * The write order here is the read order in readFromParcel; if the two differ, values shift,
     * e.g. readInt would consume a string slot and mon would get a wrong number.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idTarjeta);
        dest.writeString(alias);
        dest.writeString(pan);
        dest.writeString(cadM);
        dest.writeString(cadA);
        dest.writeInt(mon);
        dest.writeString(saldoMon);
        dest.writeString(divisaMon);

    }

    /**
     * Reads in the same order as writeToParcel: idTarjeta, alias, pan, cadM, cadA, mon, saldoMon,
     * divisaMon.
     */
    public void readFromParcel(Parcel in) {
        idTarjeta = in.readString();
        alias = in.readString();
        pan = in.readString();
        cadM = in.readString();
        cadA = in.readString();
        mon = in.readInt();
        saldoMon = in.readString();
        divisaMon = in.readString();
    }
}
