package com.pellavo.paythunderexpress.model;

import java.util.List;

/**
 * A country from the countries API; only latlng, its [latitude, longitude] pair, is read.
 */
public class CountryModel {
    private List<Double> latlng;

    public List<Double> getLatlng() {
        return latlng;
    }
}
