/*
 * Pairs an image string with a list of CardParameter entries for one card face. Because it is
 * Serializable, it can only be serialized if every CardParameter in the list is serializable too.
 */
package com.pellavo.paythunderexpress.model;

import java.io.Serializable;
import java.util.ArrayList;

public class CardInfo implements Serializable {

    String img;

    ArrayList<CardParameter> cardData;

    public CardInfo(String img, ArrayList<CardParameter> cardData) {
        this.img = img;
        this.cardData = cardData;
    }

    /**
     * Starts with a null image and an empty, non-null list, so entries can be added straight away.
     */
    public CardInfo() {
        img = null;
        cardData = new ArrayList<>();
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public ArrayList<CardParameter> getCardData() {
        return cardData;
    }

    public void setCardData(ArrayList<CardParameter> cardData) {
        this.cardData = cardData;
    }
}
