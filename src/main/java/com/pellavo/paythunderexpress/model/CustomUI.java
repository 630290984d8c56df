/*
 * Bundles UI styling values as plain strings: status and bar colours, a logo, and colours for
 * offer types 0, 1 and 3 plus a default offer colour. Nothing here parses or checks the strings;
 * they are stored and returned exactly as given.
 */
package com.pellavo.paythunderexpress.model;

public class CustomUI {

    /**
     * The seven fields are declared together and are set only by the constructor or the matching
     * setter. There is no no-argument constructor, so every instance starts with all seven values
     * supplied by the caller.
     */
    private String status_color, bar_color, logo, offer_type0_color, offer_type1_color, offer_type3_color, offer_default_color;

    /**
     * Parameters follow the field order. All seven are consecutive String arguments, so a
     * misordered call compiles without error and callers must match this sequence exactly.
     */
    public CustomUI(String status_color, String bar_color, String logo, String offer_type0_color, String offer_type1_color, String offer_type3_color, String offer_default_color) {
        this.status_color = status_color;
        this.bar_color = bar_color;
        this.logo = logo;
        this.offer_type0_color = offer_type0_color;
        this.offer_type1_color = offer_type1_color;
        this.offer_type3_color = offer_type3_color;
        this.offer_default_color = offer_default_color;
    }

    public String getStatus_color() {
        return status_color;
    }

    public void setStatus_color(String status_color) {
        this.status_color = status_color;
    }

    public String getBar_color() {
        return bar_color;
    }

    public void setBar_color(String bar_color) {
        this.bar_color = bar_color;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getOffer_type0_color() {
        return offer_type0_color;
    }

    public void setOffer_type0_color(String offer_type0_color) {
        this.offer_type0_color = offer_type0_color;
    }

    public String getOffer_type1_color() {
        return offer_type1_color;
    }

    public void setOffer_type1_color(String offer_type1_color) {
        this.offer_type1_color = offer_type1_color;
    }

    public String getOffer_type3_color() {
        return offer_type3_color;
    }

    public void setOffer_type3_color(String offer_type3_color) {
        this.offer_type3_color = offer_type3_color;
    }

    public String getOffer_default_color() {
        return offer_default_color;
    }

    public void setOffer_default_color(String offer_default_color) {
        this.offer_default_color = offer_default_color;
    }
}
