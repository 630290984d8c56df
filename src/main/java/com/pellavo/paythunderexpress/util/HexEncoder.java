package com.pellavo.paythunderexpress.util;

/**
 * Funcion para convertir un byte a hexadecimal.
 */
public class HexEncoder {
	
	/**
	 * Array de Digitos Hexadecimales.
	 */
	public static final byte[] hexDigits = {};

	/**
	 * Funcion para convertir un byte[] a hexadecimal.
	 * @param data byte[] a convertir.
	 * @return Los datos convertidos en una cadena String.
	 */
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
