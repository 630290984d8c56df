/*
 * Wraps a list of MerchantModel entries on top of BaseResponse; MerchantModel resolves from this
 * same package because nothing imports it.
 */
package com.pellavo.paythunderexpress.model.responses;

import java.util.ArrayList;

public class MerchantsListResponse extends BaseResponse {
    private ArrayList<MerchantModel> establecimientos = null;

    public ArrayList<MerchantModel> getEstablecimientos() {
        return establecimientos;
    }

    public void setEstablecimientos(ArrayList<MerchantModel> establecimientos) {
        this.establecimientos = establecimientos;
    }

}
