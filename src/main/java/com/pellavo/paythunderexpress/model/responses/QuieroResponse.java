/*
 * Adds a url string to BaseResponse; it stays null until setUrl is called.
 */
package com.pellavo.paythunderexpress.model.responses;

public class QuieroResponse extends BaseResponse {
	String url;
	
	public QuieroResponse() {
		 
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}		
}
