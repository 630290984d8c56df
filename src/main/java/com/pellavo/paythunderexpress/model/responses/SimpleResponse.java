/*
 * Base trio of a result string, an int error code and an error description, which the constructor
 * stores in R, ec and ed; MyCouponsResponse and TransferFundsResponse extend it.
 */
package com.pellavo.paythunderexpress.model.responses;

public class SimpleResponse {
	private String R;
	private int ec;
	private String ed;

	public SimpleResponse(String result, int errorCode, String errorDescription) {
		this.R = result;
		this.ec = errorCode;
		this.ed = errorDescription;
	}
	
	public String getR() {
		return R;
	}

	public void setR(String result) {
		this.R = result;
	}
	
	public int getEc() {
		return ec;
	}

	public void setEc(int ec) {
		this.ec = ec;
	}

	public String getEd() {
		return ed;
	}

	public void setEd(String ed) {
		this.ed = ed;
	}
}
