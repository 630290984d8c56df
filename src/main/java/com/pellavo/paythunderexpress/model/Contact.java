package com.pellavo.paythunderexpress.model;

/**
 * A contact as sent in a friends invitation; Gson writes the short keys n (name), e (email) and
 * m (mobile number).
 */
public class Contact {
    private String n;
    private String e;
    private String m;

    public Contact() {
    }

    public void setN(String name) {
        this.n = name;
    }

    public void setE(String email) {
        this.e = email;
    }

    public void setM(String mobile) {
        this.m = mobile;
    }
}
