package com.pellavo.paythunderexpress.model.responses;

/**
 * Answer to a prize-code check: tcr "1" won, "0" not won, with the prize's page URL and
 * description and the merchant's name, title, image, expiry, address and phone.
 */
public class CheckAwardResponse extends BaseResponse {
    private String tcr;
    private String tcr_url;
    private String tcr_desc;
    private String com;
    private String title;
    private String image;
    private String cad;
    private String address;
    private String telefono;

    public String getTcr() {
        return tcr;
    }

    public String getTcr_url() {
        return tcr_url;
    }

    public String getTcr_desc() {
        return tcr_desc;
    }

    public String getCom() {
        return com;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getCad() {
        return cad;
    }

    public String getAddress() {
        return address;
    }

    public String getTelefono() {
        return telefono;
    }
}
