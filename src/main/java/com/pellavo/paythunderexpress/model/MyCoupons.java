package com.pellavo.paythunderexpress.model;

import com.pellavo.paythunderexpress.util.DateUtils;

import java.util.Date;

/**
 * One of the user's coupons: the offer it comes from, its label, type (0 to 3, picks the colours)
 * and the URL of its page. Sorts by the offer's expiry, soonest first; no date sorts last.
 */
public class MyCoupons implements Comparable<MyCoupons> {
    private Offer oferta;
    private String label;
    private int type;
    private String url;

    public Offer getOferta() {
        return oferta;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int compareTo(MyCoupons other) {
        Date mine = expiration(this);
        Date theirs = expiration(other);
        if (mine == null) {
            return theirs == null ? 0 : 1;
        }
        if (theirs == null) {
            return -1;
        }
        return mine.compareTo(theirs);
    }

    private static Date expiration(MyCoupons coupon) {
        if (coupon.oferta == null || coupon.oferta.getT_expiration() == null) {
            return null;
        }
        return DateUtils.parseDate(coupon.oferta.getT_expiration());
    }
}
