package com.pellavo.paythunderexpress.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pellavo.paythunderexpress.R;
import com.pellavo.paythunderexpress.interfaces.OfferClickListener;

/**
 * The views of one offer card (offer_item_new) for OfferAdapter2. A tap on the card tells the
 * listener which offer was chosen.
 */
public class OfferHolder extends RecyclerView.ViewHolder {
    public long offerId;
    public String url;
    public String imageUrl;
    public TextView nameText, merchantText, distanceText, priceText, labelText, ratingText,
            availablesText, tagText;
    public View headerView, overlayView, imageLoading, expirationLabel, priceLabel, priceLayout,
            availablesLayout, tagLayout;
    public ImageView imageView, favButton, ratingIcon;

    public OfferHolder(View v, final OfferClickListener listener) {
        super(v);
        nameText = (TextView) v.findViewById(R.id.txt_nombre);
        merchantText = (TextView) v.findViewById(R.id.txt_comercio);
        distanceText = (TextView) v.findViewById(R.id.txt_distancia);
        priceText = (TextView) v.findViewById(R.id.txt_precio);
        labelText = (TextView) v.findViewById(R.id.txt_etiqueta);
        ratingText = (TextView) v.findViewById(R.id.txt_valoracion);
        availablesText = (TextView) v.findViewById(R.id.txt_disponibles);
        tagText = (TextView) v.findViewById(R.id.txt_tag);
        headerView = v.findViewById(R.id.header);
        overlayView = v.findViewById(R.id.overlay);
        imageLoading = v.findViewById(R.id.image_loading);
        expirationLabel = v.findViewById(R.id.lbl_caducidad);
        priceLabel = v.findViewById(R.id.lbl_precio);
        priceLayout = v.findViewById(R.id.layout_precio);
        availablesLayout = v.findViewById(R.id.layout_disponibles);
        tagLayout = v.findViewById(R.id.layout_tag);
        imageView = (ImageView) v.findViewById(R.id.image);
        favButton = (ImageView) v.findViewById(R.id.btn_fav);
        ratingIcon = (ImageView) v.findViewById(R.id.ic_valoracion);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.showOffer(view, getAdapterPosition());
            }
        });
    }
}
