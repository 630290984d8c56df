/*
 * Adds to BaseResponse a templates list of CardNFC objects, null until set; the getter returns the
 * stored list itself.
 */
package com.pellavo.paythunderexpress.model.responses;

import com.pellavo.paythunderexpress.model.CardNFC;

import java.util.ArrayList;

public class GetCardNFCResponse extends BaseResponse {
    private ArrayList<CardNFC> templates = null;

    public ArrayList<CardNFC> getTemplates() {
        return templates;
    }

    public void setTemplates(ArrayList<CardNFC> templates) {
        this.templates = templates;
    }
}
