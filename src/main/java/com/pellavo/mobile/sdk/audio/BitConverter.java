package com.pellavo.mobile.sdk.audio;

public class BitConverter {

    /**
     * Converts an integer value to it's bit equivalent
     * @param value
     * @param length
     */
    public static int[] toBits(int value, int length) throws ArrayIndexOutOfBoundsException {

        int idx;
        int[] result;

        // With length 0 the array is sized to the value's significant bits, for example 5 gives
        // [1,0,1]. A negative value gives 32.
        if (length == 0) {
            result = bitLength(value);
        } else {
            result = new int[length];
        }

        idx = result.length - 1;

        // Bits fill from the right, so leading cells stay 0. A value wider than length throws
        // ArrayIndexOutOfBoundsException.
        while (value != 0) {
            result[idx] = value & 1;
            value = value >>> 1;
            idx--;
        }

        return result;
    }


    /**
     * Parses a string containing bits and returns the int value or -1 if unable to.
     * @param bits
     * @return
     */
    public static int parseBits(String bits) throws NumberFormatException, NullPointerException {
        // A null or non-binary string yields -1. So does the valid input "-1".
        int result = -1;
        try {
            result = Integer.parseInt(bits, 2);
        } catch (NumberFormatException nfe) {
            // keep -1
        }
        return result;
    }

    /**
     * Returns an empty array as long as the bit length of the value.
     */
    private static int[] bitLength(int value) {

        int idx = 0;

        // reduce value to it's bit length
        while (value != 0)
        {
            value = value >>> 1;
            idx++;
        }

        return new int[idx];
    }




}
