/* Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (Google Play services vision,
 * not usable here; there is no camera): always operational. A test hands it what the camera "saw"
 * with receiveBarcodes(...); the barcodes of the formats it was built for go to its processor. */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    public boolean isOperational() {
        return true;
    }

    /** Stand-in entry point: one "frame" holding these barcodes is detected and delivered. */
    public void receiveBarcodes(Barcode... barcodes) {
        SparseArray<Barcode> found = new SparseArray<Barcode>();
        int key = 0;
        for (Barcode barcode : barcodes) {
            if (formats == Barcode.ALL_FORMATS || (barcode.format & formats) != 0) {
                found.append(key++, barcode);
            }
        }
        deliver(found);
    }
}
