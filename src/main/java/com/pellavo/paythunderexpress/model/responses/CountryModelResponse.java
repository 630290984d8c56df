/*
 * Wraps a list of CountryModel results and, unlike the other responses here, does not extend
 * BaseResponse. The constructor and setter store the given list object itself, not a copy.
 */
package com.pellavo.paythunderexpress.model.responses;

import com.pellavo.paythunderexpress.model.CountryModel;

import java.util.ArrayList;

public class CountryModelResponse {
    private ArrayList<CountryModel> results;

    public CountryModelResponse(ArrayList<CountryModel> results) {
        this.results = results;
    }

    public ArrayList<CountryModel> getResults() {
        return results;
    }

    public void setResults(ArrayList<CountryModel> results) {
        this.results = results;
    }
}
