package com.pellavo.paythunderexpress.util.emv;

/**
 * Thrown when a bank card cannot be read over NFC. The message is shown to the user as is.
 */
public class DataException extends Exception {

    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
