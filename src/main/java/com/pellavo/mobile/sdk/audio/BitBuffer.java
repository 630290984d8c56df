/*
 * Mutable holder pairing a char array of bit symbols, 384 long by default, with a position cursor
 * that BitModulator advances while filling it.
 */
package com.pellavo.mobile.sdk.audio;

public class BitBuffer {

    private char[] bits = new char[384];
    private int position = 0;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public char[] getBits() {
        return bits;
    }

    public void setBits(char[] bits) {
        this.bits = bits;
    }

}
