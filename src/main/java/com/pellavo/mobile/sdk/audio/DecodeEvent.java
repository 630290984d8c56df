/*
 * Event carrying a decoded result as a StringBuffer, with its source, for DecodeListener.
 */
package com.pellavo.mobile.sdk.audio;

import java.util.EventObject;

public class DecodeEvent extends EventObject {

    private StringBuffer data = null;

    public DecodeEvent(Object source, StringBuffer result) {
        super(source);
        data = result;
    }

    public StringBuffer getData() {
        return data;
    }
}
