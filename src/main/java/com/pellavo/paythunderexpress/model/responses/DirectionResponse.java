package com.pellavo.paythunderexpress.model.responses;

import com.pellavo.paythunderexpress.model.Route;

import java.util.List;

/**
 * Google Directions answer; only its routes are read.
 */
public class DirectionResponse {
    private List<Route> routes;

    public List<Route> getRoute() {
        return routes;
    }
}
