/*
 * Adds to BaseResponse one LoyaltyCards template, null until set, with plain get and set access.
 */
package com.pellavo.paythunderexpress.model.responses;

import com.pellavo.paythunderexpress.model.LoyaltyCards;

public class GetDataTemplateNFC extends BaseResponse {
    private LoyaltyCards template;

    public LoyaltyCards getTemplate() {
        return template;
    }

    public void setTemplate(LoyaltyCards template) {
        this.template = template;
    }
}
