/*
 * Adds a coupon list to SimpleResponse and forwards the result, error code and error description
 * to the parent constructor.
 */
package com.pellavo.paythunderexpress.model.responses;

import com.pellavo.paythunderexpress.model.MyCoupons;

import java.util.ArrayList;

public class MyCouponsResponse extends SimpleResponse {
	private ArrayList<MyCoupons> cupones;
	
	public MyCouponsResponse(String result, int errorCode,
			String errorDescription, ArrayList<MyCoupons> cupones) {
		super(result, errorCode, errorDescription);
		// Stores the caller's list reference, so later changes the caller makes to that list show
		// here.
		this.cupones = cupones;
	}

	public ArrayList<MyCoupons> getCupones() {
		return cupones;
	}

	public void setCupones(ArrayList<MyCoupons> cupones) {
		this.cupones = cupones;
	}
}
