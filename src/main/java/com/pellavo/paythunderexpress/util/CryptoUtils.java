package com.pellavo.paythunderexpress.util;

import android.util.Base64;

import com.pellavo.paythunderexpress.exceptions.AppException;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cryptography of the app's protocol with its server.
 * - Ciphered texts are AES/CBC/PKCS5 with a zero IV under the MD5 of a key text, written in hex:
 *   the scheme of the SDK's service.util.CryptoUtils, to which decrypt hands on.
 * - The session key "sk" that the server issues is 16 bytes, sent as 32 hex digits or in Base64;
 *   decodeKey brings either form to the hex text that keys the cipher, so the stored "sk" and its
 *   decoded form decrypt alike.
 * - Texts sent without a session (passwords, verification codes) are ciphered under the app's API
 *   key, which the server shares.
 * - Signatures and password digests are MD5 in lower-case hex.
 */
public class CryptoUtils {

    private static final byte[] ZERO_IV = new byte[16];

    /** MD5 of the UTF-8 text, in lower-case hex. */
    public static String hash(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return encode(md.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            AppUtils.logMessage("CryptoUtils", "hash: " + e.getMessage());
            return "";
        }
    }

    /**
     * The session key as the 32 hex digits that key the cipher, from its hex or Base64 form.
     * @throws AppException when there is no key (no session)
     */
    public static String decodeKey(String key) throws AppException {
        if (key == null || key.trim().isEmpty()) {
            throw new AppException("Sin clave de sesión");
        }
        String k = key.trim();
        if (k.matches("[0-9a-fA-F]{32}")) {
            return k.toLowerCase();
        }
        try {
            byte[] raw = Base64.decode(k, Base64.DEFAULT);
            if (raw.length == 16) {
                return encode(raw);
            }
        } catch (IllegalArgumentException e) {
            // not Base64: used as it is
        }
        return k;
    }

    /** Deciphers hex data under the key; null when it can't. */
    public static String decrypt(String key, String data) {
        if (data == null) {
            return null;
        }
        try {
            return com.pellavo.mobile.sdk.service.util.CryptoUtils.decrypt(decodeKey(key), data);
        } catch (AppException e) {
            return null;
        }
    }

    /** Ciphers the text under the key, in hex; null when it can't. */
    public static String encrypt(String key, String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return encryptWithKey(md.digest(decodeKey(key).getBytes("ISO-8859-1")), data);
        } catch (Exception e) {
            AppUtils.logMessage("CryptoUtils", "encrypt: " + e.getMessage());
            return null;
        }
    }

    /** Ciphers the text under the app's API key (read from the manifest at start-up). */
    public static String encrypt(String data) {
        return encrypt(AppUtils.getApiKey(null), data);
    }

    /** Ciphers the text under a raw 16-byte key, in hex. */
    public static String encryptWithKey(byte[] key, String data) {
        if (key == null || data == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ZERO_IV));
            return encode(cipher.doFinal(data.getBytes("UTF-8")));
        } catch (Exception e) {
            AppUtils.logMessage("CryptoUtils", "encryptWithKey: " + e.getMessage());
            return null;
        }
    }

    /** A 16-byte key derived from a secret and a salt (HMAC-SHA256, first 16 bytes). */
    public static byte[] deriveKey(byte[] secret, String salt) {
        if (secret == null || secret.length == 0 || salt == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            byte[] full = mac.doFinal(salt.getBytes("UTF-8"));
            byte[] key = new byte[16];
            System.arraycopy(full, 0, key, 0, 16);
            return key;
        } catch (Exception e) {
            AppUtils.logMessage("CryptoUtils", "deriveKey: " + e.getMessage());
            return null;
        }
    }

    /** First signature of an operation: user, operation, card, time and the PIN key. */
    public static String signWithPin(String email, String operationId, String cardId, String date, String pinKey) {
        return hash(email + operationId + cardId + date + pinKey);
    }

    /** Second signature: the PIN key, the first signature, the user and the PIN typed. */
    public static String signWithPin(String pinKey, String s1, String email, String pin) {
        return hash(pinKey + s1 + email + pin);
    }

    /** The payment data carried by a pellavo:// or ?data= link (URL-safe Base64 of its text). */
    public static String decodeParam(String param) {
        try {
            return new String(Base64.decode(param, Base64.URL_SAFE), "UTF-8");
        } catch (Exception e) {
            AppUtils.logMessage("CryptoUtils", "decodeParam: " + e.getMessage());
            return null;
        }
    }

    /** Bytes in lower-case hex. */
    public static String encode(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** Bytes in Base64, on one line. */
    public static String encodeBytes(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** Base64 text back to bytes; null when it is not Base64. */
    public static byte[] decodeBytes(String text) {
        try {
            return Base64.decode(text, Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }
}
