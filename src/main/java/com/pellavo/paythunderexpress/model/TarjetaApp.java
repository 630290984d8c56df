/*
 * Holds a card's alias, identificador, pan and expiry month and year as strings, and can be passed
 * between Android components as a Parcelable. writeToParcel writes the five strings in a fixed
 * order, and readFromParcel reads them back in that same order. CREATOR calls the Parcel
 * constructor, which delegates to readFromParcel.
 */
package com.pellavo.paythunderexpress.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TarjetaApp  implements Parcelable {
    private String alias = null;
    private String identificador = null;
    private String pan = null;
    /**
     * The expiry fields start as empty strings, not null, so the three-argument constructor leaves
     * them empty.
     */
    private String anoCaducidad = "";
    private String mesCaducidad = "";

    public static Parcelable.Creator<TarjetaApp> CREATOR = new Parcelable.Creator<TarjetaApp>() {
        public TarjetaApp createFromParcel(Parcel in) {
            return new TarjetaApp(in);
        }

        public TarjetaApp[] newArray(int size) {
            return new TarjetaApp[size];
        }
    };

    public TarjetaApp() {}

    public TarjetaApp(Parcel in) {
        readFromParcel(in);
    }


    /**
     * The parameter order is identificador, alias, pan, unlike the field order, so swapping the
     * first two compiles silently.
     */
    public TarjetaApp(String identificador, String alias, String pan) {
        this.alias = alias;
        this.identificador = identificador;
        this.pan = pan;
    }

    public TarjetaApp(String identificador, String alias, String pan, String mesCaducidad, String anoCaducidad) {
        this.alias = alias;
        this.identificador = identificador;
        this.pan = pan;
        this.mesCaducidad = mesCaducidad;
        this.anoCaducidad = anoCaducidad;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getIdentificador() {
        return identificador;
    }

    public void setIdentificador(String identificador) {
        this.identificador = identificador;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getAnoCaducidad() {
        return anoCaducidad;
    }

    public void setAnoCaducidad(String anoCaducidad) {
        this.anoCaducidad = anoCaducidad;
    }

    public String getMesCaducidad() {
        return mesCaducidad;
    }

    public void setMesCaducidad(String mesCaducidad) {
        this.mesCaducidad = mesCaducidad;
    }

    /**
     * Returning 0 means the parcel carries no file descriptors or other special objects.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * The write order is alias, identificador, pan, mesCaducidad, anoCaducidad. readFromParcel
     * must read in exactly this order, or values land in the wrong fields.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(alias);
        out.writeString(identificador);
        out.writeString(pan);
        out.writeString(mesCaducidad);
        out.writeString(anoCaducidad);
    }

    public void readFromParcel(Parcel in) {
        alias = in.readString();
        identificador = in.readString();
        pan = in.readString();
        mesCaducidad = in.readString();
        anoCaducidad = in.readString();
    }
}
