package com.pellavo.paythunderexpress.model;

/**
 * One phone country code row of a spinner: the code text (e.g. "+34") and its flag drawable id.
 */
public class CCItemData {
    private String text;
    private int imageId;

    public CCItemData(String text, int imageId) {
        this.text = text;
        this.imageId = imageId;
    }

    public String getText() {
        return text;
    }

    public int getImageId() {
        return imageId;
    }
}
