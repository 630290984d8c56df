/*
 * Holds search criteria: a commerce name, category and subcategory ids and a distance in meters,
 * with plain getters and setters.
 */
package com.pellavo.paythunderexpress.model;

public class SearchModel {

    private String commerce_name=null;
    private int category_id = -1;
    private int subcategory_id = -1;
    /**
     * This initial 0 never survives construction. The no-argument constructor replaces it with
     * 1000, and the other constructor with the caller's value.
     */
    private int meters=0;

    /**
     * Defaults are no name, both ids at -1 and a distance of 1000 meters.
     */
    public SearchModel() {
        commerce_name=null;
        category_id=-1;
        subcategory_id = -1;
        meters=1000;
    }

    public SearchModel(String commerce_name, int category_id, int subcategory_id, int meters) {
        this.commerce_name = commerce_name;
        this.category_id = category_id;
        this.subcategory_id = subcategory_id;
        this.meters = meters;

    }

    public String getCommerce_name() {
        return commerce_name;
    }

    public void setCommerce_name(String commerce_name) {
        this.commerce_name = commerce_name;
    }

    public int getCategory_id() {
        return category_id;
    }

    public void setCategory_id(int category_id) {
        this.category_id = category_id;
    }

    public int getMeters() {
        return meters;
    }

    public void setMeters(int meters) {
        this.meters = meters;
    }

    public int getSubcategory_id() {
        return subcategory_id;
    }

    public void setSubcategory_id(int subcategory_id) {
        this.subcategory_id = subcategory_id;
    }


}
