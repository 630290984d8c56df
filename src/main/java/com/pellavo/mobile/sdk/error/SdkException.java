/*
 * Checked exception for SDK failures, with or without a message.
 */
package com.pellavo.mobile.sdk.error;

public class SdkException extends Exception {

    public SdkException() {}

    public  SdkException(String message) {
        super(message);
    }

}
