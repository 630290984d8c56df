/*
 * Groups an offer, an ImageView and an image key into one object; all three are set in the
 * constructor and only read through getters.
 */
package com.pellavo.paythunderexpress.holder;

import android.widget.ImageView;

import com.pellavo.paythunderexpress.model.Offer;

public class OfferImageTag {
    private Offer offer;
    private ImageView imageView;
    private String imageKey;

    public OfferImageTag(Offer offer, ImageView imageView, String imageKey){
        this.offer = offer;
        this.imageView = imageView;
        this.imageKey = imageKey;
    }

    public Offer getOffer() {
        return offer;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public String getImageKey() {
        return imageKey;
    }
}
