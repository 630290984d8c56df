/*
 * Realm-persisted pair of a nom_key string and a code string. It has no primary key, so Realm can
 * store several objects with the same nom_key.
 */
package com.pellavo.paythunderexpress.model;

import io.realm.RealmObject;

public class KeysModel extends RealmObject {

    private String nom_key;
    private String code;


    public KeysModel(String nom_key, String code) {
        this.nom_key = nom_key;
        this.code = code;
    }

    /**
     * Realm needs this no-argument constructor. It leaves both strings null.
     */
    public KeysModel() {
        this.nom_key = null;
        this.code = null;
    }

    public String getNom_key() {
        return nom_key;
    }

    public void setNom_key(String nom_key) {
        this.nom_key = nom_key;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
