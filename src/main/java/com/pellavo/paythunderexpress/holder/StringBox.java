/*
 * Wraps one string in a public field that callers can reassign.
 */
package com.pellavo.paythunderexpress.holder;

public class StringBox {

    public StringBox(String value){
        this.value = value;
    }

    public String value;
}
