package com.pellavo.paythunderexpress.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 digest in lower-case hex, as the SDK's requests are signed.
 */
public class HashUtils {

    public static String hash(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
        return CryptoUtils.encode(digest);
    }
}
