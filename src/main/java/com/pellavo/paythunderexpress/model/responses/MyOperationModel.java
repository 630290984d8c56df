/*
 * Extends OperationModel with a url string and an int ido.
 */
package com.pellavo.paythunderexpress.model.responses;

public class MyOperationModel  extends OperationModel{

    private String url;
    private int ido;

    /**
     * Takes fifteen arguments: the first twelve go straight to the parent, then come url and ido,
     * and tipo comes last yet is forwarded as the parent's thirteenth argument.
     */
    public MyOperationModel(int idt, String pan, String com, String detail, String date, String hour, String user, int st, int imp, String div, String authDate, String authHour, String url, int ido, String tipo) {
        super(idt, pan, com, detail, date, hour, user, st, imp, div, authDate, authHour, tipo);
        this.url = url;
        this.ido = ido;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getIdo() {
        return ido;
    }

    public void setIdo(int ido) {
        this.ido = ido;
    }
}
