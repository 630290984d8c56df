package com.pellavo.paythunderexpress.model;

import java.io.Serializable;

/**
 * One element drawn on a card face (text, image, QR or barcode): its value or the URL to fetch it
 * from, position in percent (-1 for centred), size and colours.
 */
public class CardParameter implements Serializable {
    private String name;
    private String type;
    private String subtype;
    private String value;
    private String valueURL;
    private int x;
    private int y;
    private int width;
    private int height;
    private int size;
    private String fgcolor;
    private String bgcolor;

    public CardParameter() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueURL() {
        return valueURL;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getFgcolor() {
        return fgcolor;
    }

    public void setFgcolor(String fgcolor) {
        this.fgcolor = fgcolor;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public void setBgcolor(String bgcolor) {
        this.bgcolor = bgcolor;
    }
}
