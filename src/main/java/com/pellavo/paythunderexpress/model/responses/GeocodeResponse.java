package com.pellavo.paythunderexpress.model.responses;

import java.util.List;

/**
 * Google Geocoding answer; only the results and their formatted_address are read.
 */
public class GeocodeResponse {
    private List<Result> results;

    public List<Result> getResults() {
        return results;
    }

    /**
     * One geocoding result; only its formatted address is read.
     */
    public static class Result {
        private String formatted_address;

        public String getFormatted_address() {
            return formatted_address;
        }
    }
}
