/*
 * Stores four opaque string values as a Realm object that Gson can also fill from JSON, using only
 * the @Expose fields under keys equal to the field names. RealmQueries.findLatestConfig picks the
 * stored record whose fourthValue sorts highest.
 */
package com.pellavo.mobile.sdk.service.config;

import com.google.gson.annotations.Expose;

import io.realm.RealmObject;

public class ServerInfo extends RealmObject {
    @Expose
    private String firstValue;
    @Expose
    private String secondValue;
    @Expose
    private String thirdValue;
    /**
     * Sort key for findLatestConfig; it is a String, so records are ordered by its text rather
     * than by any numeric meaning.
     */
    @Expose
    private String fourthValue;

    public String getFirstValue() {
        return firstValue;
    }

    public void setFirstValue(String firstValue) {
        this.firstValue = firstValue;
    }

    public String getSecondValue() {
        return secondValue;
    }

    public void setSecondValue(String secondValue) {
        this.secondValue = secondValue;
    }

    public String getThirdValue() {
        return thirdValue;
    }

    public void setThirdValue(String thirdValue) {
        this.thirdValue = thirdValue;
    }

    public String getFourthValue() {
        return fourthValue;
    }

    public void setFourthValue(String fourthValue) {
        this.fourthValue = fourthValue;
    }

}
