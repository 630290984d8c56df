package com.pellavo.paythunderexpress.model;

/**
 * A distance to show: value, unit (0 metres, 1 kilometres) and the colour to print it in.
 */
public class Distance {
    private float value;
    private int unit;
    private String color;

    public Distance() {
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
