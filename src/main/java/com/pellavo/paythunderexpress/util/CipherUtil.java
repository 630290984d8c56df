package com.pellavo.paythunderexpress.util;

/**
 * Stand-in for the decoder of the app's ciphered constants (the server addresses). It decodes
 * nothing: every ciphered constant resolves to the server named by the system property
 * pellavo.server.url, by default the stand-in server on this machine.
 */
public class CipherUtil {
    public static final String SERVER_URL_PROPERTY = "pellavo.server.url";

    public static String decipher(String ciphered) {
        return System.getProperty(SERVER_URL_PROPERTY, "http://127.0.0.1:8480");
    }
}
