package com.pellavo.mobile.sdk.exception;

/**
 * Thrown by DeviceInfo.sha1Hex when the text cannot be hashed (a null text, or no SHA-1 digest).
 */
public class HashException extends Exception {

    public HashException(String message) {
        super(message);
    }
}
