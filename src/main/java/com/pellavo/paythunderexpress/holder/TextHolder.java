/*
 * Holds one text string, set and read via accessors or field.
 */
package com.pellavo.paythunderexpress.holder;

public class TextHolder {
    public String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
