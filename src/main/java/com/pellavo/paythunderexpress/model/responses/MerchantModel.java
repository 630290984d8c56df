package com.pellavo.paythunderexpress.model.responses;

/**
 * A merchant of the list: id, name n, phone t, address d, description ad, logo URL and position
 * lt/lg.
 */
public class MerchantModel {
    private int id;
    private String n;
    private String t;
    private String d;
    private String ad;
    private String logo;
    private double lt;
    private double lg;

    public int getId() {
        return id;
    }

    public String getN() {
        return n;
    }

    public String getT() {
        return t;
    }

    public String getD() {
        return d;
    }

    public String getAd() {
        return ad;
    }

    public String getLogo() {
        return logo;
    }

    public double getLt() {
        return lt;
    }

    public double getLg() {
        return lg;
    }
}
