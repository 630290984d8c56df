/*
 * Plain holder for one operation record: an int idt, strings pan and com, detail, date, hour and
 * user text, ints st and imp, a div string, and authorization date, hour and tipo strings. A
 * positional constructor sets every field, and plain getters and setters expose them with no
 * validation.
 */
package com.pellavo.paythunderexpress.model.responses;

public class OperationModel {

    private int idt;
    /**
     * The short fields d, f, h and u take the constructor's detail, date, hour and user arguments
     * in that order. Their accessors keep the short names, so getF returns what was passed as
     * date.
     */
    private String pan,com,d,f,h,u;
    private int st,imp;
    private String div;
    private String authDate, authHour, tipo;


    /**
     * Six String parameters in a row (pan through user) and three more at the end mean a
     * misordered call still compiles. Check argument positions against this signature, including
     * in the forwarding call in MyOperationModel.
     */
    public OperationModel(int idt, String pan, String com, String detail, String date, String hour, String user, int st, int imp, String div, String authDate, String authHour, String tipo) {
        this.idt = idt;
        this.pan = pan;
        this.com = com;
        this.d = detail;
        this.f = date;
        this.h = hour;
        this.u = user;
        this.st = st;
        this.imp = imp;
        this.div = div;
        this.authDate = authDate;
        this.authHour = authHour;
        this.tipo = tipo;
    }

    public int getIdt() {
        return idt;
    }

    public void setIdt(int idt) {
        this.idt = idt;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getCom() {
        return com;
    }

    public void setCom(String com) {
        this.com = com;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getF() {
        return f;
    }

    public void setF(String f) {
        this.f = f;
    }

    public String getH() {
        return h;
    }

    public void setH(String h) {
        this.h = h;
    }

    public String getU() {
        return u;
    }

    public void setU(String u) {
        this.u = u;
    }

    public int getSt() {
        return st;
    }

    public void setSt(int st) {
        this.st = st;
    }

    public int getImp() {
        return imp;
    }

    public void setImp(int imp) {
        this.imp = imp;
    }

    public String getDiv() {
        return div;
    }

    public void setDiv(String div) {
        this.div = div;
    }

    public String getAuthDate() {
        return authDate;
    }

    public void setAuthDate(String authDate) {
        this.authDate = authDate;
    }

    public String getAuthHour() {
        return authHour;
    }

    public void setAuthHour(String authHour) {
        this.authHour = authHour;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }
}
