/*
 * Turns a byte array into a string of two characters per byte, looked up in hexDigits by the
 * byte's high four bits and then its low four bits. A null array gives an empty string.
 */
package com.pellavo.paythunderexpress.util;

public class HexEncoderAlt {
	
	public static final byte[] hexDigits = {};

	//Function to convert byte[] to HEX.
	public static String toHex(byte[] data) {
		if (data == null)
			return "";
		StringBuilder builder = new StringBuilder(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			int b = data[i] & 0xff;
			builder.append((char) hexDigits[b >> 4]);
			builder.append((char) hexDigits[b & 0xf]);
		}
		return builder.toString();
	}
}
