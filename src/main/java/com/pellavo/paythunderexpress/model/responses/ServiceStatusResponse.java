/*
 * Wraps one ServiceStatus in BaseResponse; getInfoservicio returns null until setInfoservicio
 * supplies a value.
 */
package com.pellavo.paythunderexpress.model.responses;

import com.pellavo.paythunderexpress.model.ServiceStatus;

public class ServiceStatusResponse extends BaseResponse{
	private ServiceStatus infoservicio = null;

	public ServiceStatus getInfoservicio() {
		return infoservicio;
	}

	public void setInfoservicio(ServiceStatus infoservicio) {
		this.infoservicio = infoservicio;
	}
}
