/*
 * Decrypts hex-encoded AES/CBC ciphertext with a key derived from a passphrase by MD5, which gives
 * 16 bytes and so AES-128. decrypt chains buildKey and decryptWithKey. Every failure is logged and
 * turned into a null result rather than thrown.
 */
package com.pellavo.mobile.sdk.service.util;

import android.util.Log;

import com.pellavo.mobile.sdk.error.SdkException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {

    public static String decrypt(String keyString, String encrypted) {
        try {
            SecretKey key = buildKey(keyString);
            return decryptWithKey(key, encrypted);

        } catch (SdkException e) {
            Log.e("Exception"," "+e.getMessage());
            return null;
        }
    }

    public static String decryptWithKey(SecretKey key, String encrypted) {
        try {
            IvParameterSpec iv = new IvParameterSpec(new byte[16]);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // Ciphertext arrives as hex; bad padding, a wrong key or malformed hex is caught below
            // and returns null.
            byte[] plainTextBytes = cipher.doFinal(hexToBytes(encrypted));
            return new String(plainTextBytes);
        } catch (Exception e) {
            Log.e("Exception"," "+e.getMessage());
            return null;
        }
    }

    public static SecretKey buildKey(String keyString) throws SdkException {

        SecretKeySpec sks = new SecretKeySpec(md5Bytes(keyString), "AES");
        return sks;
    }

    public static byte[] md5Bytes(String s) throws SdkException {

        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            // ISO-8859-1 maps each char to one byte, so s.length() equals the byte count;
            // characters outside that charset are replaced rather than dropped.
            m.update(s.getBytes("iso-8859-1"), 0, s.length());
            return m.digest();
        } catch(NoSuchAlgorithmException e) {
            throw new SdkException(e.getMessage());
        } catch(UnsupportedEncodingException uee) {
            throw new SdkException(uee.getMessage());
        } 
    }

    public static byte[] hexToBytes(String hex) {
        int l = hex.length();
        byte[] data = new byte[l/2];
        for (int i = 0; i < l; i += 2) {
            // Each pair of hex digits becomes one byte, e.g. "1f" gives (1 << 4) + 15 = 31; an odd
            // length throws at charAt(i+1).
            data[i/2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }
}
