/*
 * Checked exception for application errors, with an optional message.
 */
package com.pellavo.paythunderexpress.exceptions;

public class AppException extends Exception {

    public AppException() {}

    public AppException(String message) {
        super(message);
    }
}
