/*
 * Adds one pdata string to BaseResponse, set at construction and replaceable through setPdata.
 */
package com.pellavo.paythunderexpress.model.responses;

public class PaymentDataResponse extends BaseResponse{
	private String pdata;
	
	public PaymentDataResponse(String pdata) {
		this.pdata = pdata;
	}

	public String getPdata() {
		return pdata;
	}

	public void setPdata(String pdata) {
		this.pdata = pdata;
	}
}
