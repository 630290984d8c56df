/*
 * Holds the login reply: token, phone, phone country code, secret key and its id, public key,
 * image, name, terms text, and a list of AdminURL entries. Gson maps JSON keys onto fields by
 * field name, so the short names t, tf, tf_cc, sk, ski, pk, img, name and tyc are the JSON keys
 * themselves. The adminURLs list is read from the key "dmenu" through its annotation. The
 * constructor and setters use descriptive parameter names, but the getters keep the short field
 * names.
 */
package com.pellavo.paythunderexpress.model.responses;

import com.google.gson.annotations.SerializedName;
import com.pellavo.paythunderexpress.model.AdminURL;

import java.util.ArrayList;

public class LoginResponse extends BaseResponse {
    /**
     * The field name is the JSON key Gson reads, so renaming it would stop the token from being
     * filled when a reply is parsed.
     */
    private String t;
    private String tf;
    private String tf_cc;
    private String sk;
    private String ski;
    private String pk;
    private String img;
    private String name;
    private String tyc;
    /**
     * Gson fills this list from the JSON key "dmenu", so the Java field can be renamed freely but
     * the annotation value must match the reply.
     */
    @SerializedName("dmenu")
    private ArrayList<AdminURL> adminURLs;

    /**
     * Maps descriptive parameters onto the short fields, e.g. token to t, phoneCountryCode to
     * tf_cc and termsAndConditions to tyc; values are stored as given.
     */
    public LoginResponse(String token, String phone, String phoneCountryCode, String secretKey, String secretKeyId, String publicKey, String img, String name, String termsAndConditions, ArrayList<AdminURL> adminURLs) {
        this.t = token;
        this.tf = phone;
        this.tf_cc = phoneCountryCode;
        this.sk = secretKey;
        this.ski = secretKeyId;
        this.pk = publicKey;
        this.img = img;
        this.name = name;
        this.tyc = termsAndConditions;
        this.adminURLs = adminURLs;
    }

    // GETTERS/SETTERS METHODS

    public String getT() {
        return t;
    }

    public void setT(String token) {
        this.t = token;
    }

    public String getTf() {
        return tf;
    }

    public void setTf(String phone) {
        this.tf = phone;
    }

    public String getTf_cc() {
        return tf_cc;
    }

    public void setTf_cc(String phoneCountryCode) {
        this.tf_cc = phoneCountryCode;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String secretKey) {
        this.sk = secretKey;
    }

    public String getSki(){return this.ski;}

    public void setSki(String secretKeyId){this.ski = secretKeyId;}

    public String getPk() {
        return pk;
    }

    public void setPk(String publicKey) {
        this.pk = publicKey;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<AdminURL> getAdminURLs() {
        return adminURLs;
    }

    public void setAdminURLs(ArrayList<AdminURL> adminURLs) {
        this.adminURLs = adminURLs;
    }

    public String getTyc() {
        return tyc;
    }

    public void setTyc(String termsAndConditions) {
        this.tyc = termsAndConditions;
    }

}
