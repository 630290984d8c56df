/*
 * Carries a merchant's offer list for one response: a banner string, a total count, the offers, a
 * CustomUI, two pending counters and a Session, all supplied through a single constructor.
 * Accessors read and replace each field directly and hold caller objects by reference without
 * copying them.
 */
package com.pellavo.paythunderexpress.model.responses;

import com.pellavo.paythunderexpress.model.CustomUI;
import com.pellavo.paythunderexpress.model.Offer;
import com.pellavo.paythunderexpress.model.Session;

import java.util.ArrayList;

public class MerchantOffersResponse extends BaseResponse {
	int numTotal;
	String banner;
	CustomUI ui;
	
	/**
	 * The -1 initial value is overwritten by the constructor, which is the only one declared, so
	 * every built instance holds the count that was passed in.
	 */
	int numPremiosPendientes = -1;
	int numComprasPendientesDeEntregaAUsuario = -1;
	Session session;

	ArrayList<Offer> ofertas;
	
	/**
	 * The argument order (banner before numTotal, then list, UI, the two pending counts, session)
	 * differs from the field order, and the two adjacent int counts can be swapped without a
	 * compile error.
	 */
	public MerchantOffersResponse(String banner, int numTotal, ArrayList<Offer> ofertas, CustomUI ui, int numPremiosPendientes, int numComprasPendientesDeEntregaAUsuario, Session session) {
		this.banner = banner;
		this.numTotal = numTotal;
		this.ofertas = ofertas;
		this.ui = ui;
		this.numPremiosPendientes = numPremiosPendientes;
		this.numComprasPendientesDeEntregaAUsuario = numComprasPendientesDeEntregaAUsuario;
		this.session = session;
	}

	public String getBanner() {
		return banner;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}
	
	public ArrayList<Offer> getOfertas() {
		return ofertas;
	}

	public void setOfertas(ArrayList<Offer> ofertas) {
		this.ofertas = ofertas;
	}

	public int getNumTotal() {
		return numTotal;
	}

	public void setNumTotal(int numTotal) {
		this.numTotal = numTotal;
	}
	public CustomUI getUi() {
		return ui;
	}

	public void setUi(CustomUI ui) {
		this.ui = ui;
	}

	public int getNumPremiosPendientes() {
		return numPremiosPendientes;
	}

	public void setNumPremiosPendientes(int numPremiosPendientes) {
		this.numPremiosPendientes = numPremiosPendientes;
	}

	/**
	 * The accessor names drop the DeEntregaAUsuario suffix of the backing field.
	 */
	public int getNumComprasPendientes() {
		return numComprasPendientesDeEntregaAUsuario;
	}

	public void setNumComprasPendientes(int numComprasPendientesDeEntregaAUsuario) {
		this.numComprasPendientesDeEntregaAUsuario = numComprasPendientesDeEntregaAUsuario;
	}

	public Session getSession() {
		return session;
	}

	public void setSession(Session session) {
		this.session = session;
	}
}
