/*
 * Computes a 12-bit table-driven CRC over a string's bytes with polynomial 0x80f. It returns the
 * top 8 bits as '0'/'1' characters, or an empty string if the bit conversion throws.
 */
package com.pellavo.mobile.sdk.audio;

import android.util.Log;

/**
 * Cálculo de CRC-12
 */
public class Crc12 {
    private static final String TAG = Crc12.class.getName();

    /**
     * Algoritmo de cálculo
     * @param data
     * @return
     */
    private static int crc12(final String data) {
        int TABLE[] = new int[256];
        for (int i = 0; i < 256; i++) {
            int x = i << 4;
            for (int j = 0; j < 8; j++) {
                x = (x << 1) ^ ((x & 0x800) != 0 ? 0x80f : 0);
            }
            TABLE[i] = x & 0xfff;
        }

        int crc = 0;
        byte[] bytes =  data.getBytes();
        int size =  data.length();
        for (int i = 0; i < size; i++) {
            // crc stays within 12 bits because crc>>8 is at most 0xf and every table entry is
            // masked to 0xfff, so toBits with length 12 always has room.
            crc = (crc>>8) ^ TABLE[(crc ^ bytes[i]) & 0xff];
        }
        return crc;
    }

    public static String compute(final String data){
        int check = crc12(data);
        String result = "";
        try {
            int[] bits = BitConverter.toBits(check, 12);

            StringBuffer b0 = new StringBuffer();
            for(int b : bits) {
                b0.append(b+"");
            }

            // Keeps the 8 most significant bits: check 0xABC becomes 101010111100 and the result
            // is "10101011".
            result = b0.toString().substring(0, 8);

        } catch (ArrayIndexOutOfBoundsException aoe){
            Log.e(TAG, "ArrayIndexOutOfBoundsException", aoe);
        } catch (IndexOutOfBoundsException ioe){
            Log.e(TAG, "IndexOutOfBoundsException", ioe);
        }
        return result;
    }



}
