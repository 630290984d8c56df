/*
 * Pairs a list of Merchant objects with the code, subcode and message handed to BaseModel, whose
 * fourth argument is always an empty string here. The list is stored as passed.
 */
package com.pellavo.paythunderexpress.model;

import java.util.ArrayList;

public class ResponseMerchantsList extends BaseModel {
    private ArrayList<Merchant> listaComercios=null;

    public ResponseMerchantsList(int code, int subCode, String message, ArrayList<Merchant> listaComercios) {
        super(code, subCode, message, "");

        this.listaComercios=listaComercios;
    }

    public ArrayList<Merchant> getListaComercios() {
        return listaComercios;
    }

    public void setListaComercios(ArrayList<Merchant> listaComercios) {
        this.listaComercios = listaComercios;
    }
}
