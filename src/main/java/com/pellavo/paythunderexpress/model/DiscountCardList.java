/*
 * Wraps a list of DiscountCard entries.
 */
package com.pellavo.paythunderexpress.model;

import java.util.ArrayList;

public class DiscountCardList {

    private ArrayList<DiscountCard> tarjetasDto;

    public DiscountCardList(ArrayList<DiscountCard> tarjetasDto) {
        this.tarjetasDto = tarjetasDto;
    }

    /**
     * The accessors expose tarjetasDto under the name discount_cards_list, and they return or
     * store the list itself, not a copy.
     */
    public ArrayList<DiscountCard> getDiscount_cards_list() {
        return tarjetasDto;
    }

    public void setDiscount_cards_list(ArrayList<DiscountCard> tarjetasDto) {
        this.tarjetasDto = tarjetasDto;
    }
}
