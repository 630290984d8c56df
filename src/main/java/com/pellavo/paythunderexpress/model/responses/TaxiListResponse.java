/*
 * Adds a servicio number and a TaxiModel list to BaseResponse.
 */
package com.pellavo.paythunderexpress.model.responses;

import com.pellavo.paythunderexpress.model.TaxiModel;

import java.util.ArrayList;

public class TaxiListResponse extends BaseResponse{

	/**
	 * It is an int here, while OrderTaxiResponse holds servicio as a long.
	 */
	private int servicio;
	private ArrayList <TaxiModel> taxis;
	
	/**
	 * Defaults to -1 and an empty list, so getTaxis returns a non-null list unless setTaxis later
	 * stores null.
	 */
	public TaxiListResponse()
	{
		this.servicio = -1;
		this.taxis = new ArrayList <TaxiModel>();
	}
	
	/**
	 * Stores the given list reference directly, so a null list stays null.
	 */
	public TaxiListResponse(int servicio, ArrayList <TaxiModel> taxis)
	{
		this.servicio = servicio;
		this.taxis = taxis;
	}
	
	public int getServicio() {
		return servicio;
	}
	public void setServicio(int servicio) {
		this.servicio = servicio;
	}
	public ArrayList<TaxiModel> getTaxis() {
		return taxis;
	}
	public void setTaxis(ArrayList<TaxiModel> taxis) {
		this.taxis = taxis;
	}
}
