/*
 * Holds idt, saldo, alias, img and cad for one discount card. It has a no-argument constructor for
 * empty instances and a full constructor for populated ones.
 */
package com.pellavo.paythunderexpress.model;

public class DiscountCard {

    private long idt =-1;
    private int saldo=-1;
    private String alias = null;
    private String img = null;
    private String cad = null;

    /**
     * Reassigns the same defaults the field initializers already set: -1 for idt and saldo and
     * null for the three strings.
     */
    public DiscountCard() {
        idt =-1;
        saldo=-1;
        alias = null;
        img = null;
        cad = null;
    }

    public DiscountCard(long idt, int saldo, String alias, String img, String cad) {
        this.idt = idt;
        this.saldo = saldo;
        this.alias = alias;
        this.img = img;
        this.cad = cad;
    }

    public long getIdt() {
        return idt;
    }

    public void setIdt(long idt) {
        this.idt = idt;
    }

    public int getSaldo() {
        return saldo;
    }

    public void setSaldo(int saldo) {
        this.saldo = saldo;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getCad() {
        return cad;
    }

    public void setCad(String cad) {
        this.cad = cad;
    }
}
