/*
 * Adds a long servicio to BaseResponse; it reads -1 until setServicio is called.
 */
package com.pellavo.paythunderexpress.model.responses;

public class OrderTaxiResponse extends BaseResponse {
	private long servicio = -1;

	public long getServicio() {
		return servicio;
	}

	public void setServicio(long servicio) {
		this.servicio = servicio;
	}	
}
