/*
 * Callback carrying a View and a position, used to show an offer.
 */
package com.pellavo.paythunderexpress.interfaces;

import android.view.View;

public interface OfferClickListener {

    void showOffer(View view, int position);
}
