/*
 * Single callback carrying a View, used to show a merchant.
 */
package com.pellavo.paythunderexpress.interfaces;

import android.view.View;

public interface MerchantClickListener {

    void showMerchant(View view);
}
