/*
 * Converts between bit characters and two-slot symbols. encode turns each '1' among the first
 * start chars into "10" and each '0' into "01", and skips any other char, so at most 192 input
 * bits fit the 384-slot array. decode reads the two energy arrays in pairs and yields one bit per
 * pair.
 */
package com.pellavo.mobile.sdk.audio;

import android.util.Log;

public class BitModulator {

    public final String TAG = "UltraSound FECFunctions";

    public BitBuffer encode(char signal[], int start) {

        BitBuffer bitBuffer = new BitBuffer();
        char[] symbols = new char[384];
        bitBuffer.setPosition(0);

        for(int i = 0; i < start; i++) {
            if(signal[i] == '1') {
                symbols[bitBuffer.getPosition()] = '1';
                symbols[bitBuffer.getPosition() + 1] = '0';
                bitBuffer.setPosition(bitBuffer.getPosition() + 2);
            }
            if(signal[i] == '0') {
                symbols[bitBuffer.getPosition()] = '0';
                symbols[bitBuffer.getPosition() + 1] = '1';
                bitBuffer.setPosition(bitBuffer.getPosition() + 2);
            }
        }

        bitBuffer.setBits(symbols);

        return bitBuffer;
    }

    public BitBuffer decode(double as[], double bs[], int start) {

        BitBuffer bitBuffer = new BitBuffer();
        char[] symbols = new char[384];
        bitBuffer.setPosition(0);

        // Each pair i, i+1 is one symbol: as[i]+bs[i+1] above bs[i]+as[i+1] gives '0', below gives
        // '1', and equal leaves '\0'; position advances in every case, so start 8 yields 4 slots.
        for(int i = 0; i < start; i += 2) {
            if(as[i] + bs[i + 1] > bs[i] + as[i + 1]) {
                symbols[bitBuffer.getPosition()] = '0';
            }
            if(as[i] + bs[i + 1] < bs[i] + as[i + 1]) {
                symbols[bitBuffer.getPosition()] = '1';
            }
            bitBuffer.setPosition(bitBuffer.getPosition() + 1);
        }

        bitBuffer.setBits(symbols);

        Log.i(TAG, "Bits=" + bitBuffer.toString());

        return bitBuffer;
    }
}
