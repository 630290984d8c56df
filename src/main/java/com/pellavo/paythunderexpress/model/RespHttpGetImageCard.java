/*
 * Response wrapper that adds one Bitmap to the ResponseData values. The bitmap is null until
 * setImagecard is called, because the constructor never sets it.
 */
package com.pellavo.paythunderexpress.model;

import android.graphics.Bitmap;

public class RespHttpGetImageCard extends ResponseData {
    private Bitmap imagecard = null;

    public RespHttpGetImageCard(int code, int sub_code, String message) {
        super(code, sub_code, message);
    }

    public Bitmap getImagecard() {
        return imagecard;
    }

    public void setImagecard(Bitmap imagecard) {
        this.imagecard = imagecard;
    }
}
