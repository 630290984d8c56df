/*
 * Holds the HTTP status, an error code and a message, with defaults that describe a request that
 * got no usable reply.
 */
package com.pellavo.mobile.sdk.model;

public class ApiResponse {
	/**
	 * Stays 404 until a reply sets it, so a response that is never filled in reads as failed.
	 */
	public int statusCode = 404;
	public int errorCode = -1;
	public String message = "";
	
	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public int getErrorCode() {
		return errorCode;
	}
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
}
